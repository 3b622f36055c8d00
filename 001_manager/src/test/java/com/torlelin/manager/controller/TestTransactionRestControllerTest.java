/*
 * Exercises the test-transaction REST endpoints against a running server: creation, reads, video
 * attachments, refused requests, name search, filtered listing and aggregation. Each test creates
 * its own rows through createTransaction, reads them back with getForMap or data, and compares the
 * JSON maps with expected values. The JDBC template lets the video test count attachment rows in
 * the database directly. Every transaction that is meant to succeed names project "default",
 * because refusedTransactions shows that a missing project gives 400 and another project gives
 * 403.
 */
package com.torlelin.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.ServerTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

public class TestTransactionRestControllerTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Sends alternating keys and values as the request body and reads the response body as the new
     * transaction's id. A call without projectName "default" is refused, so the unboxing to long
     * would not get an id.
     */
    private long createTransaction(Object... keysAndValues) {
        return post("/api/testtx", values(keysAndValues), Long.class);
    }

    /**
     * The server returns an untyped JSON map, so the "data" list needs an unchecked cast; a
     * response without "data" yields null.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> data(String path, Map<String, Object> request) {
        return (List<Map<String, Object>>) postForMap(path, request).get("data");
    }

    @Test
    public void transactionsWithVideos() {
        long testId = createTest(Collections.singletonMap("name", "with transactions"));
        ok(upload("/api/tests/file/" + testId + "/video", "test.mp4", "test video".getBytes()));
        // One transaction is linked to a test that already has a video and one is linked to
        // nothing, so the test can compare the fallback attachment path with its absence.
        long withTest = createTransaction("name", "TX login", "projectName", "default", "testId", testId, "cpuAvg", 10.5);
        long alone = createTransaction("name", "TX checkout", "projectName", "default");

        Map<String, Object> transaction = getForMap("/api/testtx/" + withTest);
        assertEquals("TX login", transaction.get("name"));
        assertEquals("default", transaction.get("projectName"));
        assertEquals(10.5, transaction.get("cpuAvg"));
        // A transaction without its own attachment reports its test's video path and no
        // attachmentId.
        assertTrue(((String) transaction.get("attachmentPath")).endsWith("/test.mp4"));
        assertEquals(null, transaction.get("attachmentId"));

        ok(rest.postForEntity("/api/testtx/" + withTest + "/video", multipart("file", "own.mp4", "own".getBytes()), String.class));
        // Both uploads use the same file name. The second replaces the first, so its returned path
        // is the stored one, the served content is "own 2", and only one own.mp4 row is left.
        String second = ok(rest.postForEntity("/api/testtx/" + withTest + "/video", multipart("file", "own.mp4", "own 2".getBytes()), String.class));
        transaction = getForMap("/api/testtx/" + withTest);
        assertEquals(second, transaction.get("attachmentPath"));
        assertEquals("own 2", rest.getForObject("/attachments" + second, String.class));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from attachments where original_file_name = 'own.mp4'", Integer.class).intValue());
        // The unlinked transaction has no test video to fall back on, so its attachmentPath is
        // null.
        assertEquals(null, getForMap("/api/testtx/" + alone).get("attachmentPath"));
    }

    @Test
    public void refusedTransactions() {
        // Expected refusals: no projectName gives 400, unknown project "other" gives 403, a testId
        // that does not exist gives 400, and an unknown transaction id gives 404.
        assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity("/api/testtx", values("name", "x"), String.class).getStatusCode());
        assertEquals(HttpStatus.FORBIDDEN, rest.postForEntity("/api/testtx", values("name", "x", "projectName", "other"), String.class).getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity("/api/testtx",
                values("name", "x", "projectName", "default", "testId", 999999), String.class).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/api/testtx/999999", String.class).getStatusCode());
        long id = createTransaction("name", "TX kept", "projectName", "default");
        // Deletion is forbidden, and the read that follows shows the row survived.
        assertEquals(HttpStatus.FORBIDDEN, rest.exchange("/api/testtx/" + id, HttpMethod.DELETE, null, String.class).getStatusCode());
        assertEquals("TX kept", getForMap("/api/testtx/" + id).get("name"));
    }

    @Test
    public void namesListsAndAggregates() {
        // Three rows under appName "agg", two sharing a name: durations 100 + 300 + 200 sum to
        // 600, and cpuAvg averages (10 + 20 + 30) / 3 = 20.0.
        createTransaction("name", "AGG search", "projectName", "default", "appName", "agg", "duration", 100, "cpuAvg", 10.0);
        createTransaction("name", "AGG search", "projectName", "default", "appName", "agg", "duration", 300, "cpuAvg", 20.0);
        createTransaction("name", "AGG pay", "projectName", "default", "appName", "agg", "duration", 200, "cpuAvg", 30.0);

        // "agg " is found in both names only if case is ignored. The two "AGG search" rows
        // collapse to one name, and the names come back sorted.
        List<String> names = ok(rest.exchange("/api/testtx/names?containing=agg &skip=0&limit=10", HttpMethod.GET, null,
                new ParameterizedTypeReference<List<String>>() {}));
        assertEquals(Arrays.asList("AGG pay", "AGG search"), names);
        // skip=1 and limit=1 over ["AGG pay", "AGG search"] leave only the second name.
        names = ok(rest.exchange("/api/testtx/names?containing=agg&skip=1&limit=1", HttpMethod.GET, null,
                new ParameterizedTypeReference<List<String>>() {}));
        assertEquals(Arrays.asList("AGG search"), names);

        List<Map<String, Object>> rows = data("/api/testtx/list", values("filter",
                Arrays.asList(values("property", "appName", "operator", "=", "value", "agg")),
                "sort", Arrays.asList(values("property", "duration", "descending", true))));
        // Filtered to appName agg and sorted by duration descending, so the order is 300, 200,
        // 100.
        assertEquals(Arrays.asList(300, 200, 100), Arrays.asList(rows.get(0).get("duration"), rows.get(1).get("duration"), rows.get(2).get("duration")));

        // Each result column is the property followed by a function suffix, and the row count
        // alone is "_count_". The distinct name count here is 2.
        rows = data("/api/testtx/aggregated", values("groupBy", Arrays.asList("appName"), "count", true,
                "countDistinct", Arrays.asList("name"), "sum", Arrays.asList("duration"), "avg", Arrays.asList("cpuAvg"),
                "min", Arrays.asList("duration"), "max", Arrays.asList("duration"),
                "filter", Arrays.asList(values("property", "appName", "operator", "=", "value", "agg"))));
        Map<String, Object> row = rows.get(0);
        assertEquals("agg", row.get("appName"));
        assertEquals(3, row.get("_count_"));
        assertEquals(2, row.get("name_count_"));
        assertEquals(600, row.get("duration_sum_"));
        assertEquals(20.0, row.get("cpuAvg_avg_"));
        assertEquals(100, row.get("duration_min_"));
        assertEquals(300, row.get("duration_max_"));
        // The test expects a 500 when returnTotalCount is combined with this grouped request.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, rest.postForEntity("/api/testtx/aggregated",
                values("groupBy", Arrays.asList("appName"), "count", true, "returnTotalCount", true), String.class).getStatusCode());
    }
}
