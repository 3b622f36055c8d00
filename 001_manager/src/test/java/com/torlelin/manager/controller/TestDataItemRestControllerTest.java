/*
 * Exercises the test data endpoints. Items arrive as a JSON array in a multipart request, with one
 * file part for each item that names a fileName. They are then listed through POST requests that
 * carry filter, sort and paging settings. One test shows the rules for matching items to files.
 * Another shows that lines of an uploaded log_json attachment are listed as DEVICE_LOG records,
 * with the same filters and sorts applied to fields inside each line.
 */
package com.torlelin.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.ServerTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class TestDataItemRestControllerTest extends ServerTestBase {

    /**
     * A filter entry that picks the DEVICE_LOG channel, joined into the JSON of several list
     * requests.
     */
    private static final String DEVICE_LOG = "{\"property\":\"channel\",\"operator\":\"=\",\"value\":\"DEVICE_LOG\"}";

    /**
     * Sends items as the "items" part plus one "files" part for each name, each file holding
     * "content of " followed by its name.
     */
    private ResponseEntity<String> addTestData(String path, String items, String... fileNames) {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("items", items);
        for (String fileName : fileNames) {
            parts.add("files", file(fileName, ("content of " + fileName).getBytes()));
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForEntity(path, new HttpEntity<>(parts, headers), String.class);
    }

    /**
     * The request is a raw JSON string, so the content type is set explicitly to send it as JSON
     * rather than plain text; the rows come back under "data".
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String path, String request) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return (List<Map<String, Object>>) postForMap(path, new HttpEntity<>(request, headers)).get("data");
    }

    @Test
    public void itemsWithAndWithoutFilesAreStoredAndListed() {
        long testId = createTest(Collections.singletonMap("name", "with data"));
        long projectId = ((Number) getForMap("/api/projects/byname/default").get("id")).longValue();
        // An item with no file goes to the route without a project id; the next call uses the
        // route with the project id and sends two files whose names match the items.
        ok(addTestData("/api/testdata/" + testId, "[{\"channel\":\"STEP\",\"entityId\":\"1\",\"originalTimestamp\":1000,"
                + "\"data\":{\"text\":\"open\"}}]"));
        ok(addTestData("/api/testdata/" + projectId + "/" + testId, "[{\"channel\":\"STEP\",\"entityId\":\"2\",\"originalTimestamp\":2000,"
                + "\"fileName\":\"shot.png\"},{\"channel\":\"VIDEO\",\"entityId\":\"3\",\"originalTimestamp\":3000,\"fileName\":\"run.mp4\"}]",
                "shot.png", "run.mp4"));

        // Sorting by originalTimestamp in descending order gives 3000, 2000, 1000; page 0 with
        // limit 2 keeps the first two, entities "3" and "2".
        List<Map<String, Object>> items = list("/api/testdata/list/" + testId,
                "{\"sort\":[{\"property\":\"originalTimestamp\",\"descending\":true}],\"page\":0,\"limit\":2}");
        assertEquals(Arrays.asList("3", "2"), items.stream().map(i -> i.get("entityId")).collect(Collectors.toList()));
        assertTrue(items.get(0).get("attachmentId") instanceof Integer);
        // Both filters apply together, so STEP with a timestamp below 2000 leaves only entity 1 at
        // 1000, whose data comes back as a JSON string and which has no attachment.
        items = list("/api/testdata/list/" + projectId + "/" + testId,
                "{\"filter\":[{\"property\":\"channel\",\"operator\":\"=\",\"value\":\"STEP\"},"
                        + "{\"property\":\"originalTimestamp\",\"operator\":\"<\",\"value\":2000}]}");
        assertEquals(1, items.size());
        assertEquals("{\"text\":\"open\"}", items.get(0).get("data"));
        assertNull(items.get(0).get("attachmentId"));
        // Once test data has been added, the test is flagged as report.
        assertEquals(true, getForMap("/api/tests/" + testId).get("report"));
    }

    @Test
    public void itemsAndFilesMustMatch() {
        long testId = createTest(Collections.singletonMap("name", "refused data"));
        // Refused with 400: an item that names a file that was not sent, a file that no item
        // names, and an item on the DEVICE_LOG channel.
        assertEquals(HttpStatus.BAD_REQUEST, addTestData("/api/testdata/" + testId,
                "[{\"channel\":\"STEP\",\"fileName\":\"missing.png\"}]").getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, addTestData("/api/testdata/" + testId, "[{\"channel\":\"STEP\"}]", "extra.png").getStatusCode());
        assertEquals(HttpStatus.BAD_REQUEST, addTestData("/api/testdata/" + testId, "[{\"channel\":\"DEVICE_LOG\"}]").getStatusCode());
        // None of the three refused requests left any item behind.
        assertTrue(list("/api/testdata/list/" + testId, "{}").isEmpty());
    }

    @Test
    public void deviceLogsAreListedFromLogJsonAttachments() {
        long testId = createTest(Collections.singletonMap("name", "with device log"));
        // Each line of the log_json upload is a separate JSON object with ts, level and msg.
        ok(upload("/api/tests/file/" + testId + "/log_json", "device.log", ("{\"ts\":100,\"level\":\"I\",\"msg\":\"start\"}\n"
                + "{\"ts\":200,\"level\":\"E\",\"msg\":\"boom\"}\n{\"ts\":300,\"level\":\"I\",\"msg\":\"end\"}\n").getBytes()));
        String path = "/api/testdata/list/" + testId;

        // Each line becomes a record whose originalTimestamp is its ts and whose data is the line
        // itself, listed here in file order.
        List<Map<String, Object>> records = list(path, "{\"filter\":[" + DEVICE_LOG + "]}");
        assertEquals(Arrays.asList(100, 200, 300), records.stream().map(r -> r.get("originalTimestamp")).collect(Collectors.toList()));
        assertEquals("DEVICE_LOG", records.get(0).get("channel"));
        assertEquals("{\"ts\":100,\"level\":\"I\",\"msg\":\"start\"}", records.get(0).get("data"));

        // ts >= 200 keeps 200 and 300, and the descending sort puts 300 first.
        records = list(path, "{\"filter\":[" + DEVICE_LOG + ",{\"property\":\"originalTimestamp\",\"operator\":\">=\",\"value\":200}],"
                + "\"sort\":[{\"property\":\"originalTimestamp\",\"descending\":true}]}");
        assertEquals(Arrays.asList(300, 200), records.stream().map(r -> r.get("originalTimestamp")).collect(Collectors.toList()));
        records = list(path, "{\"filter\":[" + DEVICE_LOG + "],\"sort\":[{\"property\":\"originalTimestamp\"},{\"property\":\"msg\"}]}");
        assertEquals(Arrays.asList(100, 200, 300), records.stream().map(r -> r.get("originalTimestamp")).collect(Collectors.toList()));
        // Leaving out level E keeps "start" (100) and "end" (300); sorting by msg puts "end"
        // first, giving 300, 100.
        records = list(path, "{\"filter\":[" + DEVICE_LOG + ",{\"property\":\"level\",\"operator\":\"<>\",\"value\":\"E\"}],"
                + "\"sort\":[{\"property\":\"msg\"}]}");
        assertEquals(Arrays.asList(300, 100), records.stream().map(r -> r.get("originalTimestamp")).collect(Collectors.toList()));
        // Both remaining records, 100 and 300, start with I; page 1 with limit 1 is the second of
        // them, as pages count from 0.
        records = list(path, "{\"filter\":[" + DEVICE_LOG + ",{\"property\":\"level\",\"operator\":\"startswith\",\"value\":\"I\"}],"
                + "\"page\":1,\"limit\":1}");
        assertEquals(Arrays.asList(300), records.stream().map(r -> r.get("originalTimestamp")).collect(Collectors.toList()));
    }
}
