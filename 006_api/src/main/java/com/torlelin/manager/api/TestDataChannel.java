/*
 * Names the channels a test data item can be sent on.
 */
package com.torlelin.manager.api;

public enum TestDataChannel {
    STEP,
    VIDEO,
    @Deprecated
    DEVICE_LOG,
    TEST_PROPERTIES,
    VITALS,
    ATTACHMENTS,
    SPY;
}
