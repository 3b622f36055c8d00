/*
 * Shared string keys for test properties; TEST_NAME is the key createNewTest requires and
 * setTestName sends.
 */
package com.torlelin.manager.api;

public class ManagerFieldsConstants {
	public final static String ASSERT = "assert";
	public final static String CAUSE = "cause";
	public final static String TEST_NAME = "name";
	public final static String DURATION = "duration";
	public final static String STATUS = "status";
	public final static String PACKAGE = "package";
}
