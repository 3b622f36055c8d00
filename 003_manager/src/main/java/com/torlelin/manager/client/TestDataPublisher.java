package com.torlelin.manager.client;

import com.torlelin.manager.api.ManagerFileType;
import com.torlelin.manager.api.ManagerPublisher;
import com.torlelin.manager.api.ManagerPublisherFactory;
import com.torlelin.manager.api.StringContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Publishes finished tests through the API library, with the Reporter settings of the
 * environment (manager.url, manager.user, ...), and their console output captured per thread.
 */
public class TestDataPublisher {

    private static final List<ManagerPublisher> publishers = new ArrayList<>();

    public static void monitorOutput() {
        ResultPublisher.monitorOutput();
    }

    /**
     * Creates the test, then sends its properties, its console output as text and its trace as
     * stacktrace in the background. Must be called on the test's thread, whose output it takes.
     */
    public static void publishResult(TestData testData) {
        String output = ResultPublisher.collectOutput();
        ManagerPublisher publisher = ManagerPublisherFactory.createFromEnvironment(testData.testName);
        publisher.addProperties(new HashMap<>(testData.toMap()));
        if (output != null && !output.isEmpty()) {
            publisher.addFile("output.txt", new StringContent(output), ManagerFileType.text);
        }
        if (testData.trace != null) {
            publisher.addFile("trace.txt", new StringContent(testData.trace), ManagerFileType.stacktrace);
        }
        synchronized (publishers) {
            publishers.add(publisher);
        }
    }

    /**
     * Waits until every publish started so far is done.
     */
    public static void waitForPublish() {
        List<ManagerPublisher> started;
        synchronized (publishers) {
            started = new ArrayList<>(publishers);
            publishers.clear();
        }
        started.forEach(ManagerPublisher::waitForPublish);
    }
}
