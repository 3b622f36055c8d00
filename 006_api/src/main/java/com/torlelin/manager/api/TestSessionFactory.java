/*
 * Builds a TestSession by passing only the test name to its constructor.
 */
package com.torlelin.manager.api;

@Deprecated
public class TestSessionFactory {
    public static TestSession create(final String testName) {
        return new TestSession(testName);
    }
}
