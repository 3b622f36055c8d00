/*
 * Pairs a Test with its key/value map and optional aggregate figures: a count, a merged success
 * flag and a failed count. toTestInfo converts the pair into a TestInfo, and getUniqueIdentifier
 * builds a string key from the test name and selected keys. The class is marked deprecated.
 */
package com.torlelin.manager.entities.client;

import com.torlelin.manager.entities.server.Test;

import java.util.Map;
import java.util.Set;

@Deprecated
public class TestAndKeyValues {

    private Test test;
    private Map<String, String> keyValues;
    private Long count;
    private Boolean minMergedSuccess;
    private Long failedCount;

    public TestAndKeyValues() {
    }

    public TestAndKeyValues(Test test, Map<String, String> keyValues) {
        this.test = test;
        this.keyValues = keyValues;
    }

    public TestAndKeyValues(Test test, Map<String, String> keyValues, Long count, Boolean minMergedSuccess) {
        this.test = test;
        this.keyValues = keyValues;
        this.count = count;
        this.minMergedSuccess = minMergedSuccess;
    }

    public TestAndKeyValues(Test test, Map<String, String> keyValues, Long count, Boolean minMergedSuccess, Long failedCount) {
        this.test = test;
        this.keyValues = keyValues;
        this.count = count;
        this.minMergedSuccess = minMergedSuccess;
        this.failedCount = failedCount;
    }

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public Map<String, String> getKeyValues() {
        return keyValues;
    }

    public void setKeyValues(Map<String, String> keyValues) {
        this.keyValues = keyValues;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Boolean getMinMergedSuccess() {
        return minMergedSuccess;
    }

    public void setMinMergedSuccess(Boolean minMergedSuccess) {
        this.minMergedSuccess = minMergedSuccess;
    }

    public Long getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(Long failedCount) {
        this.failedCount = failedCount;
    }

    /**
     * The TestInfo constructor does not take failedCount, so it is set afterwards; test must be
     * non-null here, unlike in getTestName.
     */
    public TestInfo toTestInfo() {
        TestInfo result = new TestInfo(test.getId(), test.getName(),
                test.getStartTime(), test.getDuration(),
                test.getStatus(), test.getSuccess(),
                getCount(), getKeyValues(), getMinMergedSuccess());
        result.setFailedCount(failedCount);
        return result;
    }

    public String getTestName() {
        if (getTest() == null) {
            return null;
        }

        return getTest().getName();
    }

    /**
     * Appends ":key=value" for each coverage key present in keyValues, in the set's iteration
     * order. Example: test "login" with keys {browser} and map {browser=chrome, os=linux} gives
     * "login:browser=chrome"; keys missing from the map are skipped.
     */
    public String getUniqueIdentifier(Set<String> coverageKeys) {
        StringBuilder sb = new StringBuilder(test.getName());
        coverageKeys.stream()
                .filter(key -> keyValues.containsKey(key))
                .forEach(key -> sb.append(":").append(key).append("=").append(keyValues.get(key)));
        return sb.toString();
    }

    @Override
    public String toString() {
        // Leaves out count, minMergedSuccess and failedCount.
        return "TestAndKeyValues{" +
                "test=" + test +
                ", keyValues=" + keyValues +
                '}';
    }
}
