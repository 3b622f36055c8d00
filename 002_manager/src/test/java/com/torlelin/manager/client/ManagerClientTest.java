/*
 * Runs the command-line entry point ManagerClient.main against the server started by
 * ClientTestBase and checks through the REST API what it stored. The cases are a test built from a
 * JSON file with five kinds of attachment, a test from inline JSON, a truncated JSON that must
 * raise IOException, and the usage text printed to standard error when the URL or the JSON is
 * missing.
 */
package com.torlelin.manager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ManagerClientTest extends ClientTestBase {

    @Test
    public void createsATestWithItsFiles() throws Exception {
        // The zip holds a single index.html. Serving it back as the attachment at index 3 must
        // return that HTML.
        File zip = temp.newFile("report.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html/>".getBytes());
            out.closeEntry();
        }
        File json = file("test.json", "{\"name\": \"client test\", \"status\": \"failed\", \"build\": \"12\"}");
        // The options are given in the order text, log, stacktrace, zip, pdf, which is the order
        // of types expected from the server below.
        ManagerClient.main(new String[]{"-url", url, "-jsonFile", json.getPath(), "-text", file("out.txt", "output").getPath(),
                "-log", file("run.log", "log").getPath(), "-stacktrace", file("trace.txt", "trace").getPath(),
                "-zip", zip.getPath(), "-pdf", file("doc.pdf", "%PDF").getPath(),
                "-user", "tester", "-password", "secret", "-project", "default"});

        Map<String, Object> test = testsNamed("client test").get(0);
        // The JSON sends "failed" in lower case and the server reports it as "Failed".
        assertEquals("Failed", test.get("status"));
        Object id = test.get("test_id");
        // The build field of the JSON is expected among the test's keyValues rather than as a
        // column.
        assertEquals("12", keyValues(id).get("build"));
        assertEquals(Arrays.asList("text", "log", "stacktrace", "zip", "pdf"), types(id));
        List<Map<String, Object>> attachments = attachments(id);
        assertEquals("output", content(attachments.get(0)));
        assertEquals("<html/>", content(attachments.get(3)));

        // The non-ASCII name checks that characters survive the way through -json and the server.
        ManagerClient.main(new String[]{"-url", url, "-json", "{\"name\": \"client json 二\"}"});
        assertEquals("client json 二", testsNamed("client json").get(0).get("name"));
        try {
            // User, password and project are null here, and the truncated JSON alone must make the
            // call throw.
            ManagerClient.sendJsonToManagerServer("{\"name\": ", url, null, null, null);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void missingUrlOrJsonPrintsTheUsage() {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is captured to read the usage text. The finally block restores it even if
        // main throws.
        System.setErr(new PrintStream(printed));
        try {
            ManagerClient.main(new String[]{"-json", "{\"name\": \"no url\"}"});
            ManagerClient.main(new String[]{"-url", url});
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString(), printed.toString().contains("No URL was given."));
        assertTrue(printed.toString().contains("No jsonString or jsonFile were given."));
        assertTrue(printed.toString().contains("-jsonFile FILE"));
        // With no URL given, nothing may reach the server.
        assertTrue(testsNamed("no url").isEmpty());
    }
}
