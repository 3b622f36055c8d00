package com.torlelin.manager.junit;

import com.torlelin.manager.api.utils.EnvironmentUtils;
import com.torlelin.manager.client.TestData;
import com.torlelin.manager.client.TestDataPublisher;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Ignore;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom implementation of RunListener for Manager. Detecting test status
 * (success, failure, ignore).
 *
 */
public class ManagerRunListener extends ManagerJUnitTestListenerBase {

    private static Logger log = LoggerFactory.getLogger(ManagerRunListener.class);

    @Override
    public void testRunStarted(Description description) throws Exception {

    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        TestDataPublisher.waitForPublish();
    }

    @Override
    public void testStarted(Description description) throws Exception {
        TestDataPublisher.monitorOutput();
        TestData tData = createTestDataFromDescription(description);
        // Keyed by Description so testFailure and testFinished find this same record.
        getTestsData().put(description, tData);
    }

    @Override
    public void testFinished(Description description) throws Exception {
        // remove rather than get, so a record is published at most once and a finish without a
        // start publishes nothing.
        TestData tData = getTestsData().remove(description);
        if (tData != null) {
            tData.markFinished();
            TestDataPublisher.publishResult(tData);
        }
    }

    @Override
    public void testFailure(Failure failure) throws Exception {
        // A failure with no exception is dropped, so the test still reports pass.
        if (failure == null || failure.getException() == null) {
            return;

        }

        String cause = null;
        // The wrapped cause's message is preferred over the failure's own message.
        if (failure.getException() != null && failure.getException().getCause() != null) {
            cause = failure.getException().getCause().getMessage();
        } else {
            cause = failure.getMessage();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        failure.getException().printStackTrace(pw);

        // Only a started test is updated here; testFinished publishes it later with status false.
        TestData tData = getTestsData().get(failure.getDescription());

        if (tData != null) {
            tData.trace = sw.toString();
            tData.status = false;
            tData.cause = cause;
            // Marks an assertion failure apart from any other thrown exception.
            tData.isAssert = failure.getException() instanceof AssertionError;
        }
    }

    @Override
    public void testIgnored(Description description) throws Exception {
        // When skipped tests are not reported, any existing record is discarded and nothing is
        // published.
        if (!EnvironmentUtils.shouldReportSkippedTests()) {
            log.debug("skip ignored tests");
            try {
                getTestsData().remove(description);
            } catch (Exception ignored) {
            }
            return;
        }

        TestData tData = getTestsData().get(description);
        // JUnit does not call testStarted for an ignored test, so a new record is usually built
        // here.
        if (tData == null) {
            tData = createTestDataFromDescription(description);
        }
        try {
            Ignore annotation = description.getAnnotation(Ignore.class);
            if (annotation != null) {
                tData.cause = annotation.value();
            }
        } catch (Exception e) {
            // Do nothing, we can't catch the ignore cause
        }
        tData.ignore = true;
        tData.markFinished();
        TestDataPublisher.publishResult(tData);
    }

    /**
     * Returns {package, class, method}; any part that throws while being read stays an empty
     * string.
     */
    private static String[] getTestNameParts(Description description) {
        // Returns package name, class name and method name of the test
        String methodName = "";
        String className = "";
        String packageName = "";
        try {
            methodName = description.getMethodName();
        } catch (Exception e) {
        }
        try {
            className = description.getTestClass().getSimpleName();
        } catch (Exception e) {
        }
        try {
            packageName = description.getTestClass().getPackage().getName();
        } catch (Exception e) {
        }

        return new String[]{packageName, className, methodName};
    }

    private TestData createTestDataFromDescription(Description description) {
        TestData tData = new TestData();
        tData.start = System.currentTimeMillis();
        String[] values = getTestNameParts(description);
        // For example, class LoginTest and method testValid give "LoginTest.testValid".
        tData.testName = values[1] + "." + values[2];
        tData.testClassPackageName = values[0];
        return tData;
    }

}
