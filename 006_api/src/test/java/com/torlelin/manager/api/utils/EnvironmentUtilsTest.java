/*
 * Checks where EnvironmentUtils finds settings: a system property before manager.properties in the
 * working directory, with null when neither has the key. It also checks how the exclude list and
 * the skip flag are parsed. Every test starts from no file and no such system properties, which
 * clear restores afterward.
 */
package com.torlelin.manager.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.api.ManagerPropertiesConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

public class EnvironmentUtilsTest {
    /**
     * The same relative name EnvironmentUtils reads, so the file lands in the working directory of
     * the test run.
     */
    private final File propertiesFile = new File("manager.properties");

    @After
    public void clear() {
        System.clearProperty(ManagerPropertiesConstants.MANAGER_EXCLUDE_KEYS);
        System.clearProperty(ManagerPropertiesConstants.MANAGER_REPORT_SKIP);
        System.clearProperty(ManagerPropertiesConstants.MANAGER_URL);
        // getProperty reads the file on every call, so a leftover file or property would change
        // the results of the next test.
        propertiesFile.delete();
    }

    @Test
    public void systemPropertyBeforeThePropertiesFile() throws Exception {
        // Needs no manager.url system property and no manager.properties in the working directory
        // when the test starts.
        assertNull(EnvironmentUtils.getManagerUrl());
        Files.write(propertiesFile.toPath(), "manager.url=file:8080\nmanager.project=demo\n".getBytes());
        assertEquals("file:8080", EnvironmentUtils.getManagerUrl());
        assertEquals("demo", EnvironmentUtils.getManagerProject());
        System.setProperty(ManagerPropertiesConstants.MANAGER_URL, "property:8080");
        // Once the system property is set it wins, even though the file still holds "file:8080".
        assertEquals("property:8080", EnvironmentUtils.getManagerUrl());
    }

    @Test
    public void excludeListAndSkippedTests() {
        assertTrue(EnvironmentUtils.getExcludePropertiesList().isEmpty());
        assertTrue(EnvironmentUtils.shouldReportSkippedTests());

        // Spaces around keys are trimmed and the empty item between the two commas is dropped,
        // leaving three keys.
        System.setProperty(ManagerPropertiesConstants.MANAGER_EXCLUDE_KEYS, "user, build,,os.name ");
        System.setProperty(ManagerPropertiesConstants.MANAGER_REPORT_SKIP, "false");
        assertEquals(new HashSet<>(Arrays.asList("user", "build", "os.name")), EnvironmentUtils.getExcludePropertiesList());
        assertFalse(EnvironmentUtils.shouldReportSkippedTests());
    }
}
