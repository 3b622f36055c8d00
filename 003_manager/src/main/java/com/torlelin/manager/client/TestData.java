package com.torlelin.manager.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal class for holding information about a test
 *
 */
public class TestData {
    public String testName = null;
    public boolean status = true;
    public String trace = null;
    public boolean ignore = false;
    public String cause = null;
    public boolean isAssert = false;
    public long start = -1;
    public long duration = -1;
    public String testClassPackageName = null;

    /**
     * Calculates all necessary fields after test is finished
     */
    public void markFinished() {
        // -1 means not measured yet, so only the first call sets duration and later calls keep it.
        if (duration == -1) {
            duration = System.currentTimeMillis() - start;
        }
    }

    public Map<String, String> toMap() {
        Map<String, String> props = new HashMap<String, String>();

        props.put("package", testClassPackageName);
        props.put("startTime", Long.toString(start));

        // Skipped takes priority: an ignored test reports skipped even while status is still true.
        if (ignore) {
            props.put("status", "skipped");
        } else if (status) {
            props.put("status", "pass");
        } else {
            props.put("status", "fail");
        }
        props.put("duration", Long.toString(duration));

        props.put("assert", Boolean.toString(isAssert));
        // The cause key is left out entirely when no cause was recorded.
        if (cause != null) {
            props.put("cause", cause);
        }

        return props;
    }
}
