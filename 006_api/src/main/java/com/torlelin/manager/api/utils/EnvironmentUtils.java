package com.torlelin.manager.api.utils;

import com.torlelin.manager.api.ManagerPropertiesConstants;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Reporter settings: each is read from its system property, else from manager.properties in the
 * working directory, else it is null.
 */
public class EnvironmentUtils {
    private static final String MANAGER_PROPERTIES_FILE = "manager.properties";

    public static String getManagerUrl() {
        return getProperty(ManagerPropertiesConstants.MANAGER_URL);
    }

    public static String getManagerUser() {
        return getProperty(ManagerPropertiesConstants.MANAGER_USER);
    }

    public static String getManagerPassword() {
        return getProperty(ManagerPropertiesConstants.MANAGER_PASSWORD);
    }

    public static String getManagerProject() {
        return getProperty(ManagerPropertiesConstants.MANAGER_PROJECT);
    }

    public static String getManagerAccessKey() {
        return getProperty(ManagerPropertiesConstants.MANAGER_ACCESS_KEY);
    }

    /**
     * Skipped tests are reported unless manager.report.skip is "false".
     */
    public static boolean shouldReportSkippedTests() {
        return !"false".equalsIgnoreCase(StringUtils.trim(getProperty(ManagerPropertiesConstants.MANAGER_REPORT_SKIP)));
    }

    /**
     * The comma-separated keys of manager.exclude.keys, trimmed; empty when it is not set.
     */
    public static HashSet<String> getExcludePropertiesList() {
        String value = getProperty(ManagerPropertiesConstants.MANAGER_EXCLUDE_KEYS);
        if (StringUtils.isBlank(value)) {
            return new HashSet<>();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toCollection(HashSet::new));
    }

    private static String getProperty(String key) {
        String value = System.getProperty(key);
        File propertiesFile = new File(MANAGER_PROPERTIES_FILE);
        if (value == null && propertiesFile.exists()) {
            Properties properties = new Properties();
            try (FileReader reader = new FileReader(propertiesFile)) {
                properties.load(reader);
                value = properties.getProperty(key);
            } catch (IOException e) {
                // Ignore, as if the file had no value
            }
        }
        return value;
    }
}
