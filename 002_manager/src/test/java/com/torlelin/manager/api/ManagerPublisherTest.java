/*
 * Drives the client publishing library against a live server set up by ClientTestBase. A publisher
 * from the factory sends properties, files, report folders and zips, test data, and test
 * transactions, and results are read back through the base class helpers. Each publisher call's
 * result is taken with get() before asserting, and waitForPublish runs before the server is
 * queried. The static ManagerServerInteractions calls are checked with and without a project, and
 * sessions missing a URL or credentials must leave no test on the server.
 */
package com.torlelin.manager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelin.manager.api.utils.FileUtils;
import com.torlelin.manager.client.ClientTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * The publishing API library against the server under the default policy.
 */
public class ManagerPublisherTest extends ClientTestBase {

    /**
     * Asks the server for a test's data sorted by originalTimestamp, so items come back in a
     * stable order, and unwraps the "data" list with an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> testData(String testId) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return (List<Map<String, Object>>) rest.postForObject("http://" + url + "/api/testdata/list/" + testId,
                new HttpEntity<>("{\"sort\":[{\"property\":\"originalTimestamp\"}]}", headers), Map.class).get("data");
    }

    @Test
    public void publisherSendsPropertiesFilesAndResult() throws Exception {
        // Set before the publisher is created and cleared in finally, so the exclusion cannot leak
        // into other tests.
        System.setProperty(ManagerPropertiesConstants.MANAGER_EXCLUDE_KEYS, "secret.key");
        try {
            ManagerPublisher publisher = ManagerPublisherFactory.createFromEnvironment("api publisher");
            String id = publisher.getTestSession().getManagerTestId();
            assertTrue(publisher.addProperty("api.key", "1").get());
            Map<String, String> properties = new HashMap<>();
            properties.put("api.other", "2");
            properties.put("secret.key", "hidden");
            assertTrue(publisher.addProperties(properties).get());
            // A batch holding only the excluded key reports false.
            assertFalse(publisher.addProperties(new HashMap<>(Collections.singletonMap("secret.key", "x"))).get());
            publisher.setTestName("api renamed");

            assertTrue(publisher.addFile(file("app.log", "app log"), ManagerFileType.log).get());
            assertTrue(publisher.addFile("named.txt", new StringContent("named content"), ManagerFileType.text).get());
            // The folder's test.properties supplies device.os=iOS, which later shows up as a key
            // of the test.
            File folder = temp.newFolder("report");
            Files.write(new File(folder, "index.html").toPath(), "<html/>".getBytes());
            Files.write(new File(folder, "test.properties").toPath(), "device.os=iOS\n".getBytes());
            assertTrue(publisher.addReportFolder(folder).get());
            File zip = temp.newFile("report.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("index.html"));
                out.write("<html>zip</html>".getBytes());
                out.closeEntry();
            }
            assertTrue(publisher.addReportFolder(zip).get());
            // finishTest(false) ends the test as Failed, as checked below.
            assertTrue(publisher.finishTest(false).get());
            publisher.waitForPublish();

            Map<String, Object> test = test(id);
            assertEquals("api renamed", test.get("name"));
            assertEquals("Failed", test.get("status"));
            Map<String, String> keys = keyValues(id);
            assertEquals("1", keys.get("api.key"));
            assertEquals("2", keys.get("api.other"));
            assertEquals("iOS", keys.get("device.os"));
            assertFalse(keys.containsKey("secret.key"));
            // Four attachments in upload order. The report folder and the zip both arrive as
            // "zip", so index 1 is the named text and index 3 is the uploaded zip.
            assertEquals(Arrays.asList("log", "text", "zip", "zip"), types(id));
            assertEquals("named content", content(attachments(id).get(1)));
            assertEquals("<html>zip</html>", content(attachments(id).get(3)));
        } finally {
            System.clearProperty(ManagerPropertiesConstants.MANAGER_EXCLUDE_KEYS);
        }
    }

    @Test
    public void testDataWithTheStepRules() throws Exception {
        ManagerPublisher publisher = ManagerPublisherFactory.createFromEnvironment("api test data");
        String id = publisher.getTestSession().getManagerTestId();
        Map<String, Object> shortText = new HashMap<>(Collections.singletonMap("text", "click 点击"));
        Map<String, Object> longText = new HashMap<>(Collections.singletonMap("text", StringUtils.repeat('x', 5000)));
        // Only two ids come back for three steps. The step holding only a screenshot field is not
        // stored, which the entity ids 1, 3, 4 confirm.
        List<Long> ids = publisher.addTestData(Arrays.asList(
                new TestDataItem(TestDataChannel.STEP, "1", 1L, shortText, file("step.png", "png")),
                new TestDataItem(TestDataChannel.STEP, "2", 2L, Collections.singletonMap("screenshot", "a.png")),
                new TestDataItem(TestDataChannel.STEP, "3", 3L, longText))).get();
        assertEquals(2, ids.size());
        assertEquals(1, publisher.addTestData(TestDataChannel.VITALS, "4", 4L, Collections.singletonMap("cpu", 5), null).get().size());

        List<Map<String, Object>> items = testData(id);
        assertEquals(Arrays.asList("1", "3", "4"), Arrays.asList(items.stream().map(i -> i.get("entityId")).toArray()));
        assertNotNull(items.get(0).get("attachmentId"));
        // The Chinese text is stored unchanged.
        assertEquals("{\"text\":\"click 点击\"}", items.get(0).get("data"));
        // The 5000-character text is cut to MAX_TEXT_VALUE_LENGTH.
        assertEquals("{\"text\":\"" + StringUtils.repeat('x', FileUtils.MAX_TEXT_VALUE_LENGTH) + "\"}", items.get(1).get("data"));
    }

    @Test
    public void testTransactions() throws Exception {
        // Credentials and project "default" are set on the session, the project the server accepts
        // for transactions.
        ManagerPublisher publisher = ManagerPublisherFactory.create(new TestSession("api transactions").setUrl(url)
                .setUsername("tester").setPassword("secret").setProject("default"));
        TestTransaction transaction = new TestTransaction();
        transaction.setName("API login");
        transaction.setCpuAvg(12.5);
        long id = publisher.createTestTransaction(transaction);
        transaction.setName("API checkout");
        long async = publisher.createTestTransactionAsync(transaction).get();

        TestTransaction read = publisher.retrieveTestTransaction(id).get();
        assertEquals("API login", read.getName());
        // A transaction created without a testId is linked to the session's test.
        assertEquals(Long.valueOf(publisher.getTestSession().getManagerTestId()), read.getTestId());
        assertFalse(publisher.retrieveTestTransaction(999999).isPresent());
        // The name search matches "API" against "api" regardless of case and returns the names
        // sorted.
        assertEquals(Arrays.asList("API checkout", "API login"), publisher.getTestTransactionNames("api", 0, 10));

        // Passing true deletes the local file after upload, as the check two lines down shows; the
        // async call passes false.
        String path = publisher.uploadVideoToTestTransaction(id, file("video.mp4", "video"), true);
        assertEquals(path, publisher.retrieveTestTransaction(id).get().getAttachmentPath());
        assertFalse(new File(temp.getRoot(), "video.mp4").exists());
        String asyncPath = publisher.uploadVideoToTestTransactionAsync(async, file("other.mp4", "other"), false).get();
        assertEquals(asyncPath, publisher.retrieveTestTransaction(async).get().getAttachmentPath());
    }

    @Test
    public void aSessionWithoutUrlOrCredentialsSendsNothing() throws Exception {
        // With a URL but no credentials, every call reports false or null instead of sending.
        ManagerPublisher noCredentials = ManagerPublisherFactory.create(new TestSession("api no credentials").setUrl(url));
        assertFalse(noCredentials.addProperty("a", "b").get());
        assertFalse(noCredentials.addFile("x.txt", new StringContent("x"), ManagerFileType.text).get());
        assertEquals(null, noCredentials.createTestTransactionAsync(new TestTransaction()).get());
        TestSession noUrl = new TestSession("api no url").setUsername("tester").setPassword("secret");
        ManagerPublisherFactory.create(noUrl);
        // The password is not shown in the session's text form.
        assertFalse(noUrl.toString().contains("secret"));
        // Neither session created a test on the server.
        assertTrue(testsNamed("api no").isEmpty());
    }

    @Test
    public void staticServerInteractions() throws Exception {
        Map<String, String> values = new HashMap<>();
        values.put("name", "static api map");
        values.put("static.api", "1");
        String byMap = ManagerServerInteractions.createNewTest(values, url, "tester", "secret", null);
        assertEquals("1", keyValues(byMap).get("static.api"));
        String byName = ManagerServerInteractions.createNewTest("static api name", url, "tester", "secret", null);
        assertEquals("static api name", test(byName).get("name"));
        try {
            // A URL path the server does not serve makes createNewTest throw IOException.
            ManagerServerInteractions.createNewTest("static api refused", url + "/no", "tester", "secret", null);
            fail();
        } catch (IOException expected) {
        }

        TestSession withoutProject = new TestSession("static api session").setUrl(url).setUsername("tester").setPassword("secret");
        String sessionId = ManagerServerInteractions.createNewTest(withoutProject);
        assertEquals("static api session", test(sessionId).get("name"));
        TestSession withProject = new TestSession("static api project").setUrl("http://" + url).setAccessKey("key").setProject("default");
        String projectId = ManagerServerInteractions.createNewTest(withProject);
        assertEquals(projectId, withProject.getManagerTestId());
        assertEquals("default", withProject.getProject());
        assertEquals("static api project", test(withProject.getManagerTestId()).get("name"));

        values.put("static.api", "二");
        // updateTest replaces the value, and the non-ASCII "二" comes back unchanged.
        ManagerServerInteractions.updateTest(byName, values, url, "tester", "secret", null);
        assertEquals("二", keyValues(byName).get("static.api"));
        ManagerServerInteractions.uploadFileToManagerServer(file("static.log", "static log"), url, byName, ManagerFileType.log, "tester", "secret", null);
        assertEquals("static log", content(attachments(byName).get(0)));
    }
}
