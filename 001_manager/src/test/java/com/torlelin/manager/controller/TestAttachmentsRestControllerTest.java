/*
 * Uploads files of several types to a single test, then checks how each is stored, named, sized
 * and served. Zip uploads are unpacked, and the file to open inside them is recorded. The test
 * also checks the per-test and per-project size totals, and the routes that return a test's
 * attachments as one archive. The project total is read straight from the database through the
 * injected JdbcTemplate.
 */
package com.torlelin.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.ServerTestBase;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

public class TestAttachmentsRestControllerTest extends ServerTestBase {

    /**
     * Takes alternating entry names and contents, so it needs an even number of arguments; with
     * none it writes an archive with no entries.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Reads the running attachment total of the default project straight from the projects table.
     */
    private long projectSize() {
        return jdbcTemplate.queryForObject("select attachments_current_total_size from projects where name = 'default'", Long.class);
    }

    /**
     * Uploads to /api/tests/file/{testId}/{type} and requires a successful answer.
     */
    private void upload(long testId, String type, String fileName, byte[] content) {
        ok(upload("/api/tests/file/" + testId + "/" + type, fileName, content));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void attachmentsAreStoredCountedAndServed() throws Exception {
        long id = createTest(Collections.singletonMap("name", "with files"));
        long projectSizeBefore = projectSize();
        // The directory part of each file name is dropped, so both text uploads are stored under
        // the name out.txt.
        upload(id, "text", "/home/me/out.txt", "first".getBytes());
        upload(id, "text", "/tmp/build/out.txt", "second".getBytes());
        upload(id, "log", "run.log", "log".getBytes());
        upload(id, "stacktrace", "trace.txt", "trace".getBytes());
        upload(id, "pdf", "doc.pdf", "%PDF".getBytes());
        // The archive holds index.html ("<html/>", 7 bytes) and img/a.png ("png", 3 bytes).
        upload(id, "zip", "report.zip", zip("index.html", "<html/>", "img/a.png", "png"));
        upload(id, "zip", "pdfreport.zip", zip("index.pdf", "%PDF-1.4"));
        // The empty archive is not kept as an attachment, so eight uploads yield seven
        // attachments.
        upload(id, "zip", "empty.zip", zip());

        Map<String, Object> test = getForMap("/api/tests/" + id);
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) test.get("testAttachments");
        assertEquals(7, attachments.size());
        String first = (String) attachments.get(0).get("path");
        String second = (String) attachments.get(1).get("path");
        assertTrue(first, first.startsWith("/attachments/") && first.endsWith("/out.txt"));
        // The second out.txt is stored as out_1.txt so that it does not clash with the first.
        assertTrue(second, second.endsWith("/out_1.txt"));
        assertEquals("first", rest.getForObject(first, String.class));
        assertEquals("second", rest.getForObject(second, String.class));
        Map<String, Object> report = attachments.get(5);
        assertEquals("zip", report.get("type"));
        assertEquals("index.html", report.get("filenameToOpen"));
        // A zip's size is the total of its unpacked contents, 7 + 3 = 10, and its path serves the
        // index.html inside it.
        assertEquals(10L, ((Number) report.get("size")).longValue());
        assertEquals("<html/>", rest.getForObject((String) report.get("path"), String.class));
        assertTrue(((String) attachments.get(6).get("path")).endsWith("/pdfreport/index.pdf"));

        Map<String, Object> row = postForMap("/api/tests/list", Collections.singletonMap("filter", Collections.singletonList(
                values("property", "test_id", "operator", "=", "value", id))));
        Map<String, Object> stored = ((List<Map<String, Object>>) row.get("data")).get(0);
        assertEquals(7, stored.get("attachment_count"));
        assertEquals("Y", stored.get("has_attachment"));
        // The seven sizes are 5 + 6 + 3 + 5 + 4 + 10 + 8 = 41 bytes, with pdfreport counted as the
        // 8 bytes of "%PDF-1.4", and the project total grows by the same 41.
        assertEquals(5 + 6 + 3 + 5 + 4 + 10 + 8, ((Number) stored.get("attachments_size")).intValue());
        assertEquals(projectSizeBefore + 41, projectSize());

        List<String> all = entries(rest.getForObject("/api/" + id + "/attachments", byte[].class));
        assertEquals(7, all.size());
        // In the combined archive the two out.txt files appear as out.txt and out.0.txt.
        assertTrue(all.toString(), all.containsAll(Arrays.asList("out.txt", "out.0.txt", "run.log", "report.zip")));
        // The third attachment is run.log, so the attachmentIds filter must return only that
        // entry.
        long textId = ((Number) attachments.get(2).get("id")).longValue();
        assertEquals(Collections.singletonList("run.log"),
                entries(rest.getForObject("/api/" + id + "/attachments?attachmentIds=" + textId, byte[].class)));
        // The route with a leading 1 and the attachments-name route under "default" also return
        // all seven entries.
        assertEquals(7, entries(rest.getForObject("/api/1/" + id + "/attachments", byte[].class)).size());
        assertEquals(7, entries(rest.getForObject("/api/default/" + id + "/attachments-name", byte[].class)).size());
        assertTrue(rest.getForObject("/api/" + id + "/attachment/" + textId, String.class).endsWith("/run.log"));
        // A test that has no attachments gets 404 instead of an empty archive.
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/api/" + createTest(Collections.singletonMap("name", "bare"))
                + "/attachments", byte[].class).getStatusCode());
    }
}
