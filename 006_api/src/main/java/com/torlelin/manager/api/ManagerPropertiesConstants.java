/*
 * Collects the configuration property names for the manager connection, all under the manager.
 * prefix, plus switches for skipping reports and excluding keys.
 */
package com.torlelin.manager.api;

public class ManagerPropertiesConstants {
    public static final String MANAGER_URL = "manager.url";
    public static final String MANAGER_ACCESS_KEY = "manager.accesskey";
    public static final String MANAGER_USER = "manager.user";
    public static final String MANAGER_PASSWORD = "manager.password";
    public static final String MANAGER_PROJECT = "manager.project";
    public static final String MANAGER_REPORT_SKIP = "manager.report.skip";
    public static final String MANAGER_EXCLUDE_KEYS = "manager.exclude.keys";
}
