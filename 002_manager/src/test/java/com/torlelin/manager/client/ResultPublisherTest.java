/*
 * Exercises ResultPublisher against the server from ClientTestBase. The first test publishes a
 * test together with everything added to the PManager singleton: a property, three report folders,
 * a report zip, log text and a log file. The second covers the publish=false property and the
 * folder written to the working directory when the server is unreachable. The third covers the
 * static calls that create and update a test, upload a file, and must fail on bad JSON or a bad
 * URL. Each result is read back through the REST helpers of the base class.
 */
package com.torlelin.manager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.util.FileSystemUtils;

public class ResultPublisherTest extends ClientTestBase {

    /**
     * Creates a new folder in the temporary area holding one file with the given content, in the
     * shape PManager takes as a report folder.
     */
    private File folder(String name, String file, String content) throws Exception {
        File folder = temp.newFolder(name);
        Files.write(new File(folder, file).toPath(), content.getBytes());
        return folder;
    }

    @Test
    public void publishesWhatThePManagerCollected() throws Exception {
        PManager manager = PManager.getInstance();
        manager.addProperty("publisher.key", "v1");
        // From this folder the key device.name is expected. From the XML folder below, device.os
        // and device.majorVersion are expected, the latter "9.x" from version 9.3.
        manager.addReportFolder(folder("properties", "test.properties", "device.name=iphone\nbrowserName=safari\n"));
        manager.addReportFolder(folder("xml", "report.xml", "<report><device><os>Android</os><version>9.3</version></device></report>")
                .getPath());
        // This folder holds XML that does not parse, and publishing must still succeed. Together
        // with the other two folders and the zip file it accounts for the four zip attachments
        // expected below.
        manager.addReportFolder(folder("malformed", "report.xml", "<report>"));
        File zip = temp.newFile("report.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html/>".getBytes());
            out.closeEntry();
        }
        manager.addReportZipFile(zip.getPath());
        manager.addLogText("log text");
        manager.addLogFile(file("device.log", "device log"));

        // The call passes status false, trace, cause "it broke", true and duration 1500. The
        // assertions read these back as status Failed, the stacktrace attachment, the cause
        // column, the key assert=true and duration 1500.
        ResultPublisher.publishResult(null, "publisher test", "com.example", "console output", false, "the trace", "it broke", true, 1500);

        Map<String, Object> test = testsNamed("publisher test").get(0);
        assertEquals("Failed", test.get("status"));
        assertEquals(1500, ((Number) test.get("duration")).intValue());
        assertEquals("com.example", test.get("package"));
        assertEquals("it broke", test.get("cause"));
        Map<String, String> keys = keyValues(test.get("test_id"));
        assertEquals("v1", keys.get("publisher.key"));
        assertEquals("iphone", keys.get("device.name"));
        assertEquals("Android", keys.get("device.os"));
        assertEquals("9.x", keys.get("device.majorVersion"));
        assertEquals("true", keys.get("assert"));
        // The order expected is console text, stack trace, one zip per report folder and the zip
        // file, then the log text and the log file.
        assertEquals(Arrays.asList("text", "stacktrace", "zip", "zip", "zip", "zip", "log", "log"), types(test.get("test_id")));
        List<Map<String, Object>> attachments = attachments(test.get("test_id"));
        assertEquals("console output", content(attachments.get(0)));
        assertEquals("the trace", content(attachments.get(1)));
        // The report zip handed to PManager must still exist after publishing.
        assertTrue(zip.exists());
    }

    @Test
    public void publishFalseSendsNothingAndAFailedSendIsKeptOffline() throws Exception {
        // With the property publish=false, publishResult must send nothing to the server.
        PManager.getInstance().addProperty("publish", "false");
        ResultPublisher.publishResult(null, "not published", "com.example", "output", true, null, null, false, 10);
        assertTrue(testsNamed("not published").isEmpty());

        File offline = null;
        // Port 1 on localhost is expected to refuse connections, so sending fails and the result
        // is written to a folder in the working directory whose name starts with "offile-". The
        // finally block points PManager back at the server and deletes that folder.
        PManager.getInstance().setUrl("localhost:1");
        try {
            PManager.getInstance().addLogText("kept log");
            ResultPublisher.publishResult(null, "offline", "com.example", "output", true, "trace", null, false, 10);
            offline = Arrays.stream(new File(".").listFiles()).filter(f -> f.getName().startsWith("offile-")).findFirst().get();
            // The offline folder must hold the files and folders directories, the output, the test
            // properties and the trace.
            assertEquals(Arrays.asList("files", "folders", "out.txt", "test.properties", "trace.txt"),
                    Arrays.asList(offline.list()).stream().sorted().collect(Collectors.toList()));
            assertTrue(new String(Files.readAllBytes(new File(offline, "test.properties").toPath())).contains("name=offline"));
            assertEquals(1, new File(offline, "files").list().length);
        } finally {
            PManager.getInstance().setUrl(url);
            if (offline != null) {
                FileSystemUtils.deleteRecursively(offline);
            }
        }
    }

    @Test
    public void staticCallsCreateUpdateAndUpload() throws Exception {
        // Creates a test from a name alone and returns its id as a String, which the helpers
        // accept as is.
        String id = ResultPublisher.createNewTest("static by name", url, "tester", "secret", "default");
        Map<String, String> values = new HashMap<>();
        values.put("name", "static by map");
        values.put("static.key", "一");
        String byMap = ResultPublisher.createNewTest(values, url, "tester", "secret", "default");
        // The non-ASCII value checks that keys sent as a map keep their characters.
        assertEquals("一", keyValues(byMap).get("static.key"));

        values.put("static.key", "二");
        // Updating the first test with the map replaces its name with "static by map" and sets
        // static.key to the new value "二".
        ResultPublisher.updateTest(id, values, url, "tester", "secret", "default");
        assertEquals("static by map", test(id).get("name"));
        assertEquals("二", keyValues(id).get("static.key"));

        ResultPublisher.uploadFileToManagerServer(file("uploaded.log", "uploaded"), url, id, ResultPublisher.ManagerFileType.log, "tester", "secret", "default");
        // The uploaded log is the first attachment of the test, which had none before.
        assertEquals("uploaded", content(attachments(id).get(0)));
        try {
            ResultPublisher.sendJsonToManagerServer("{\"name\": ", url, "tester", "secret", "default");
            fail();
        } catch (IOException expected) {
        }
        try {
            // Appending "/no" to the URL must make the upload throw IOException rather than pass
            // silently.
            ResultPublisher.uploadFileToManagerServer(file("lost.log", "lost"), url + "/no", id, ResultPublisher.ManagerFileType.log, "tester", "secret", "default");
            fail();
        } catch (IOException expected) {
        }
    }
}
