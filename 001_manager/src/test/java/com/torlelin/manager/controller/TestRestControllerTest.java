/*
 * Exercises the test endpoints: creating and updating tests from JSON, and how status words, start
 * times, durations and blank names are read. It also covers listing with filters, sorting, paging
 * and search; distinct and grouped queries; CSV export; and the requests that are refused. Tests
 * are made through createTest and read back through /api/tests/{id}, and list requests are maps
 * built with values.
 */
package com.torlelin.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.ServerTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class TestRestControllerTest extends ServerTestBase {

    /**
     * Builds one filter entry for list, distinct and grouped requests.
     */
    private static Map<String, Object> filter(String property, String operator, Object value) {
        return values("property", property, "operator", operator, "value", value);
    }

    /**
     * Posts a query and returns only the rows under "data".
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> data(String path, Map<String, Object> request) {
        return (List<Map<String, Object>>) postForMap(path, request).get("data");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void createUpdateAndGet() {
        // The start time is sent in compact form with an explicit +0000 offset, and the duration
        // as the string "1500".
        long id = createTest(values("name", "login", "status", "PASS", "startTime", "20180503T164700+0000",
                "duration", "1500", "device.os", "iOS", "trcKey", "v1"));
        Map<String, Object> test = getForMap("/api/tests/" + id);
        assertEquals("login", test.get("name"));
        assertEquals("Passed", test.get("status"));
        assertEquals(true, test.get("success"));
        // The start time is stored as epoch milliseconds, and PASS is shown as "Passed" with
        // success true.
        assertEquals(1525366020000L, ((Number) test.get("startTime")).longValue());
        assertEquals(1500, ((Number) test.get("duration")).intValue());
        Map<String, String> keyValues = (Map<String, String>) test.get("keyValues");
        assertEquals("iOS", keyValues.get("device.os"));
        assertEquals("v1", keyValues.get("trcKey"));
        // A date key is added to keyValues even though none was sent, and status_code is not
        // exposed.
        assertTrue(keyValues.containsKey("date"));
        assertFalse(keyValues.containsKey("status_code"));

        // The update sends only the fields that change; "failure" becomes "Failed" with success
        // false.
        rest.put("/api/tests/json/" + id, values("status", "failure", "trcKey", "v2"));
        test = getForMap("/api/tests/" + id + "/project/default");
        assertEquals("Failed", test.get("status"));
        assertEquals(false, test.get("success"));
        assertEquals("v2", ((Map<String, String>) test.get("keyValues")).get("trcKey"));
        // Sending a key with a null value removes it from keyValues.
        rest.put("/api/tests/json/" + id, values("trcKey", null));
        assertNull(((Map<String, String>) getForMap("/api/tests/" + id).get("keyValues")).get("trcKey"));
        // A test that has no test data is not flagged as report.
        assertEquals(false, test.get("report"));
    }

    @Test
    public void statusWordsStartTimesAndNames() {
        // The project route reports which project the test went to; a blank name is stored as
        // "Untitled Report".
        Map<String, Object> created = postForMap("/api/tests/json/project",
                values("name", " ", "status", "Skipped", "startTime", "Thu May 03 16:47:00 PDT 2018"));
        assertEquals("default", created.get("project"));
        Map<String, Object> test = getForMap("/api/tests/" + created.get("testId"));
        assertEquals("Untitled Report", test.get("name"));
        assertEquals("Skipped", test.get("status"));
        // The PDT string gives 1525391220000, which is 25,200,000 ms (seven hours) later than the
        // same clock time with +0000 above.
        assertEquals(1525391220000L, ((Number) test.get("startTime")).longValue());

        // An unknown status word becomes "Incomplete", and a plain number is taken as the start
        // time in milliseconds.
        test = getForMap("/api/tests/" + createTest(values("name", "n", "status", "whatever", "startTime", "1500")));
        assertEquals("Incomplete", test.get("status"));
        assertEquals(1500L, ((Number) test.get("startTime")).longValue());
        // "nook" counts as "Failed", and a numeric duration is accepted just like a string one.
        test = getForMap("/api/tests/" + createTest(values("name", "n", "status", "nook", "duration", 1500)));
        assertEquals("Failed", test.get("status"));
        assertEquals(1500, ((Number) test.get("duration")).intValue());
    }

    @Test
    public void listDistinctAndGrouped() {
        for (String[] v : new String[][]{{"1.9.0", "Passed", "iOS"}, {"1.10.2", "Failed", "iOS"},
                {"1.10.2", "Passed", "Android"}, {"2.0", "Skipped", "Android"}}) {
            createTest(values("name", "grp_" + v[0] + "_" + v[2], "status", v[1], "grp.version", v[0], "grp.os", v[2]));
        }
        Map<String, Object> onlyGroup = filter("name", "startswith", "grp_");

        // The grp_ prefix filter limits every query to the four tests made here.
        Map<String, Object> page = postForMap("/api/tests/list", values("keys", Arrays.asList("grp.version"), "filter",
                Arrays.asList(onlyGroup), "sort", Arrays.asList(values("property", "grp.version", "descending", true)),
                "limit", 3, "page", 1, "returnTotalCount", true));
        assertEquals(4, page.get("count"));
        @SuppressWarnings("unchecked") List<Map<String, Object>> rows = (List<Map<String, Object>>) page.get("data");
        // Page 1 with limit 3 returns the first three rows, and the total count is still 4. The
        // descending order puts 1.10.2 above 1.9.0, so versions are compared part by part as
        // numbers.
        assertEquals(Arrays.asList("2.0", "1.10.2", "1.10.2"),
                rows.stream().map(r -> r.get("grp.version")).collect(Collectors.toList()));

        rows = data("/api/tests/list", values("filter", Arrays.asList(onlyGroup, filter("name", "contains", "droid"))));
        assertEquals(2, rows.size());
        // searchValue matches grp.os case-insensitively, so "ANDROID" finds both Android tests.
        rows = data("/api/tests/list", values("keys", Arrays.asList("grp.os"), "searchValue", "ANDROID"));
        assertEquals(2, rows.size());

        // Distinct collapses the two 1.10.2 rows, and the ascending version order gives 1.9.0,
        // 1.10.2, 2.0.
        rows = data("/api/tests/distinct", values("keys", Arrays.asList("grp.version"), "filter", Arrays.asList(onlyGroup),
                "sort", Arrays.asList(values("property", "grp.version"))));
        assertEquals(Arrays.asList("1.9.0", "1.10.2", "2.0"),
                rows.stream().map(r -> r.get("grp.version")).collect(Collectors.toList()));

        // Each pivot value gets its own count column; the Android group holds one Passed and one
        // Skipped test, two in total.
        rows = data("/api/tests/grouped", values("groupBy", Arrays.asList("grp.os"), "pivotBy", Arrays.asList("status"),
                "filter", Arrays.asList(onlyGroup), "sort", Arrays.asList(values("property", "grp.os"))));
        assertEquals("Android", rows.get(0).get("grp.os"));
        assertEquals(1, rows.get(0).get("passedCount"));
        assertEquals(1, rows.get(0).get("skippedCount"));
        assertEquals(2, rows.get(0).get("_count_"));
        // A pivot on success splits the iOS group into its Passed test and its Failed test.
        rows = data("/api/tests/grouped", values("groupBy", Arrays.asList("grp.os"), "pivotBy", Arrays.asList("success"),
                "filter", Arrays.asList(onlyGroup, filter("grp.os", "=", "iOS"))));
        assertEquals(1, rows.get(0).get("successCount"));
        assertEquals(1, rows.get(0).get("unsuccessCount"));

        // The request JSON is passed as a URI variable, so the template encodes it into the query
        // string.
        String csv = rest.getForObject("/api/tests/csv?request={r}", String.class,
                "{\"keys\":[\"grp.os\"],\"filter\":[{\"property\":\"name\",\"operator\":\"=\",\"value\":\"grp_2.0_Android\"}]}");
        // Lines end with CRLF: one header row that lists the fixed columns and then the requested
        // key, and one row for the single matching test.
        String[] lines = csv.split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("test_id,name,") && lines[0].endsWith(",grp.os"));
        assertTrue(lines[1].contains(",grp_2.0_Android,") && lines[1].endsWith(",Android"));
    }

    @Test
    public void refusedRequests() {
        long id = createTest(values("name", "kept"));
        // An anonymous delete is refused, and the test is still there afterwards.
        assertEquals(HttpStatus.FORBIDDEN, rest.postForEntity("/api/tests/delete", Arrays.asList(id), String.class).getStatusCode());
        assertEquals("kept", getForMap("/api/tests/" + id).get("name"));
        assertEquals(HttpStatus.NOT_FOUND, rest.exchange("/api/tests/json/999999", HttpMethod.PUT,
                new HttpEntity<>(values("a", "b")), String.class).getStatusCode());
        // Pivoting by owner is refused with 400, and so is a filter whose operator is "; drop".
        assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity("/api/tests/grouped",
                values("groupBy", Arrays.asList("name"), "pivotBy", Arrays.asList("owner")), String.class).getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, rest.postForEntity("/api/tests/list",
                values("filter", Arrays.asList(filter("name", "; drop", "x"))), String.class).getStatusCode());
        // A test with no attachments has no testAttachments field, not an empty list.
        assertNull(getForMap("/api/tests/" + id).get("testAttachments"));
    }
}
