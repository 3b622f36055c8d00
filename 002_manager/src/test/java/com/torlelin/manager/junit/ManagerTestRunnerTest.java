/*
 * Runs nested sample classes through JUnitCore with ManagerTestRunner and
 * ManagerTestRunnerParametrized. It then reads back from the server what was published for each
 * test method: status, package, duration, start time, captured console output, cause, the assert
 * key and attachments. Published tests are found by names of the form Class.method, and with
 * Parameterized as Class.method[index], newest first. The second run of Sample sets
 * MANAGER_REPORT_SKIP to false and checks by counts which tests are published again.
 */
package com.torlelin.manager.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.api.ManagerPropertiesConstants;
import com.torlelin.manager.client.ClientTestBase;
import com.torlelin.manager.client.ResultPublisher;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Test classes run with the Manager runners publish each of their tests.
 */
public class ManagerTestRunnerTest extends ClientTestBase {

    /**
     * The four methods give one case each: a pass with console output, a failed assertion, an
     * error with a cause, and an ignored test with a reason.
     */
    @RunWith(ManagerTestRunner.class)
    public static class Sample {
        @Test
        public void passes() throws Exception {
            System.out.println("hello from passes");
            // The sleep gives the passing test a duration of at least 20 ms, which is checked
            // below.
            Thread.sleep(20);
        }

        @Test
        public void failsAnAssert() {
            Assert.assertEquals("expected", "actual");
        }

        @Test
        public void throwsAnError() {
            // The published cause is expected to be the inner exception's message, "inner cause",
            // not "outer".
            throw new IllegalStateException("outer", new RuntimeException("inner cause"));
        }

        @Ignore("not ready")
        @Test
        public void isIgnored() {
        }
    }

    @RunWith(ManagerTestRunnerParametrized.class)
    public static class ParametrizedSample {
        @Parameterized.Parameters
        public static Collection<Object[]> values() {
            // Parameter 1 at index 0 passes, since 1 % 2 is 1. Parameter 2 at index 1 fails, since
            // 2 % 2 is 0.
            return Arrays.asList(new Object[]{1}, new Object[]{2});
        }

        private final int value;

        public ParametrizedSample(int value) {
            this.value = value;
        }

        @Test
        public void isOdd() {
            Assert.assertEquals(1, value % 2);
        }
    }

    /**
     * The tests publish in parallel; the server adds a new key for one of them only, so the key
     * they bring is made first.
     */
    @Before
    public void keyOfTheRunnerExists() throws Exception {
        ResultPublisher.createNewTest(Collections.singletonMap("assert", "false"), url, "tester", "secret", "default");
    }

    private static Map<String, Object> named(String name) {
        return testsNamed(name).get(0);
    }

    @Test
    public void testsRunWithTheRunnerArePublished() {
        // Published start times must not be earlier than this moment.
        long before = System.currentTimeMillis();
        // runClasses reports failures in its Result rather than throwing, so the sample's failing
        // methods do not fail this test. Everything is checked on the server.
        JUnitCore.runClasses(Sample.class);

        Map<String, Object> passes = named("Sample.passes");
        assertEquals("Passed", passes.get("status"));
        assertEquals(ManagerTestRunnerTest.class.getPackage().getName(), passes.get("package"));
        assertTrue(((Number) passes.get("duration")).longValue() >= 20);
        assertTrue(((Number) passes.get("start_time")).longValue() >= before);
        Map<String, Object> output = attachments(passes.get("test_id")).get(0);
        assertEquals("text", output.get("type"));
        // println adds the line separator, so the captured output ends in "\n".
        assertEquals("hello from passes\n", content(output));

        Map<String, Object> failsAnAssert = named("Sample.failsAnAssert");
        assertEquals("Failed", failsAnAssert.get("status"));
        assertEquals("true", keyValues(failsAnAssert.get("test_id")).get("assert"));
        // The failed assertion's first attachment holds text naming ComparisonFailure.
        assertTrue(content(attachments(failsAnAssert.get("test_id")).get(0)).contains("ComparisonFailure"));

        Map<String, Object> throwsAnError = named("Sample.throwsAnError");
        assertEquals("inner cause", throwsAnError.get("cause"));
        assertEquals("false", keyValues(throwsAnError.get("test_id")).get("assert"));
        assertEquals("stacktrace", attachments(throwsAnError.get("test_id")).get(0).get("type"));

        Map<String, Object> isIgnored = named("Sample.isIgnored");
        assertEquals("Skipped", isIgnored.get("status"));
        assertEquals("not ready", isIgnored.get("cause"));

        // Sample runs twice more with MANAGER_REPORT_SKIP false. Sample.passes then counts 3 (1 +
        // 2), while Sample.isIgnored stays at 1. The property is cleared in finally so the other
        // test runs without it.
        System.setProperty(ManagerPropertiesConstants.MANAGER_REPORT_SKIP, "false");
        try {
            JUnitCore.runClasses(Sample.class, Sample.class);
        } finally {
            System.clearProperty(ManagerPropertiesConstants.MANAGER_REPORT_SKIP);
        }
        assertEquals(3, testsNamed("Sample.passes").size());
        assertEquals(1, testsNamed("Sample.isIgnored").size());
    }

    @Test
    public void parametrizedTestsArePublished() {
        // Two runs give two published tests per index. Sorting the "name status" strings makes the
        // expected list independent of publish order.
        JUnitCore.runClasses(ParametrizedSample.class, ParametrizedSample.class);
        List<String> statuses = testsNamed("ParametrizedSample.isOdd").stream()
                .map(t -> t.get("name") + " " + t.get("status")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("ParametrizedSample.isOdd[0] Passed", "ParametrizedSample.isOdd[0] Passed",
                "ParametrizedSample.isOdd[1] Failed", "ParametrizedSample.isOdd[1] Failed"), statuses);
    }
}
