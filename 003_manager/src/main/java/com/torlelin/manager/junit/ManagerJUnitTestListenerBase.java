package com.torlelin.manager.junit;

import com.torlelin.manager.client.TestData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * A RunListener that holds the running tests' data by their Description, so tests running in
 * parallel keep apart.
 */
public class ManagerJUnitTestListenerBase extends RunListener {

    private final Map<Description, TestData> testsData = new ConcurrentHashMap<>();

    public Map<Description, TestData> getTestsData() {
        return testsData;
    }
}
