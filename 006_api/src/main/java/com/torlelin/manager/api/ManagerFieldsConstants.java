/*
 * Holds the string keys for test result fields, plus the accepted values for the status and test
 * type fields.
 */
package com.torlelin.manager.api;

public class ManagerFieldsConstants {
    /**
     * Each constant is the exact key text; code that writes a literal instead must match it
     * character for character, including case.
     */
    public static final String ASSERT = "assert";
    public static final String CAUSE = "cause";
    /**
     * The test name is kept under the short key name, so a search for testName will not find it.
     */
    public static final String TEST_NAME = "name";
    public static final String START_TIME = "startTime";
    public static final String DURATION = "duration";
    public static final String STATUS = "status";
    public static final String PACKAGE = "package";
    /**
     * Device keys share the dotted device. prefix, which groups them together when keys are sorted
     * or filtered by prefix.
     */
    public static final String DEVICE_NAME = "device.name";
    public static final String DEVICE_OS = "device.os";
    public static final String DEVICE_SERIAL_NUMBER = "device.serialNumber";
    public static final String DEVICE_MANUFACTURE = "device.manufacture";
    public static final String DEVICE_MODEL = "device.model";
    public static final String DEVICE_VERSION = "device.version";
    public static final String DEVICE_MAJOR_VERSION = "device.majorVersion";
    public static final String DEVICE_SCREEN_SIZE = "device.screenSize";
    /**
     * Browser keys use camelCase with no dot, unlike the device, os and app keys, so a prefix
     * match on browser. misses them.
     */
    public static final String BROWSER_NAME = "browserName";
    public static final String BROWSER_VERSION = "browserVersion";
    public static final String OS_NAME = "os.name";
    public static final String PLATFORM = "platform";
    public static final String TEST_FRAMEWORK = "test.framework";
    public static final String TEST_TYPE = "test.type";
    public static final String USER = "user";
    public static final String BUNDLE_ID = "bundleId";
    public static final String APPLICATION_VERSION = "app.version";
    public static final String APPLICATION_PACKAGE = "app.package";

    // possible values for STATUS
    public static final String STATUS_PASSED = "Passed";
    /**
     * Status values are capitalised words, so comparisons against lower-case text fail unless case
     * is ignored.
     */
    public static final String STATUS_FAILED = "Failed";
    public static final String STATUS_SKIPPED = "Skipped";
    public static final String STATUS_INCOMPLETE = "Incomplete";

    // possible values for TEST_TYPE
    public static final String TYPE_MOBILE = "Mobile";
    /**
     * Emulator is its own test type value, separate from Mobile.
     */
    public static final String TYPE_EMULATOR = "Emulator";
    public static final String TYPE_WEB = "Web";
}
