package com.torlelin.manager.api;

import com.torlelin.manager.api.utils.EnvironmentUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerPublisherFactory {

    private static Logger log = LoggerFactory.getLogger(ManagerPublisherFactory.class);
    /**
     * A single server-interactions instance is shared by every publisher this factory creates.
     */
    private static ManagerServerInteractionsV2 serverInteractions = new ManagerServerInteractionsV2();

    /**
     * Creates a ManagerPublisher for the given testSession.
     * A test is created on the server when the session is valid, has no test id and is not test-less.
     *
     * @return the ManagerPublisher for the given testSession.
     */
    public static ManagerPublisher create(TestSession testSession) {
        // A null or invalid session still yields a publisher. Its own validity checks then decide
        // each call.
        if (!serverInteractions.isValidSession(testSession)) {
            log.error("Not valid testSession received, no test created.\n" +
                    "testSession: {}", testSession);
            return new ManagerPublisher(testSession == null ? new TestSession("") : testSession, serverInteractions);
        }

        if (!testSession.haveTestId() && !testSession.isTestLessSession()) {
            // A failed creation is only logged. If the test id stays blank, the ManagerPublisher
            // constructor swaps in an empty session.
            try {
                serverInteractions.createTest(testSession);
            } catch (Exception e) {
                log.error("Failed to create test session", e);
            }
        }

        return new ManagerPublisher(testSession, serverInteractions);
    }


    /**
     * Creates a new ManagerPublisher.
     * The reporter connection parameters (url, user, password, project and access key)
     * are taken from EnvironmentUtils.
     *
     * @param testName the name of the test session to create and connect to
     */
    public static ManagerPublisher createFromEnvironment(String testName) {
        // Every connection value is read from EnvironmentUtils, and the setters chain on the
        // session.
        TestSession testSession = new TestSession(testName);
        testSession.setUrl(EnvironmentUtils.getManagerUrl())
                .setUsername(EnvironmentUtils.getManagerUser())
                .setPassword(EnvironmentUtils.getManagerPassword())
                .setProject(EnvironmentUtils.getManagerProject())
                .setAccessKey(EnvironmentUtils.getManagerAccessKey());

        return create(testSession);
    }
}
