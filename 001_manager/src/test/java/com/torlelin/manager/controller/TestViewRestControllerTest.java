/*
 * Exercises the test-view endpoints: the seeded "Default" view, creation and update through the
 * same POST, paging and key-usage queries, partial PUT updates, deletion, validation of filter
 * items, and the HTML and PDF summaries. The view and item helpers build request maps with fixed
 * grouping by date, device.os and device.version, so each test varies only the name and the filter
 * items. The status helper sends any body with any method and keeps only the HTTP status, so
 * refusals are asserted without parsing error bodies.
 */
package com.torlelin.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.ServerTestBase;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class TestViewRestControllerTest extends ServerTestBase {

    /**
     * A type token lets exchange turn a JSON array of objects into a list of maps; a class literal
     * cannot carry the generic type.
     */
    private static final ParameterizedTypeReference<List<Map<String, Object>>> LIST =
            new ParameterizedTypeReference<List<Map<String, Object>>>() {};

    /**
     * Every view built here groups by date, then device.os and device.version, and declares
     * device.os as a key. Filter items keep their order, and passing none gives an empty filter
     * list.
     */
    private static Map<String, Object> view(String name, Object... filterItems) {
        return values("name", name, "byKey", "date", "groupByKey1", "device.os", "groupByKey2", "device.version",
                "keys", Arrays.asList("device.os"), "filter", Arrays.asList(filterItems));
    }

    /**
     * isByKey marks the item that selects the by-key value. isStatus marks a status filter, which
     * viewRules shows must use status_code, "=" and a numeric value.
     */
    private static Map<String, Object> item(String property, String operator, Object value, boolean isByKey, boolean isStatus) {
        return values("property", property, "operator", operator, "value", value, "isByKey", isByKey, "isStatus", isStatus);
    }

    private HttpStatus status(HttpMethod method, String path, Object body) {
        return rest.exchange(path, method, new HttpEntity<>(body), String.class).getStatusCode();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void viewsAreCreatedUpdatedListedAndDeleted() {
        // A view named "Default" exists before anything is created and is first in the list.
        Map<String, Object> defaultView = ok(rest.exchange("/api/testView", HttpMethod.GET, null, LIST)).get(0);
        assertEquals("Default", defaultView.get("name"));

        Map<String, Object> created = postForMap("/api/testView", view("Views iOS", item("device.os", "=", "iOS", true, false)));
        int id = (Integer) created.get("id");
        assertEquals("", created.get("createdBy"));
        // Posting the returned map, id included, updates the same view instead of creating
        // another. The filter grows from one item to two, checked in both the response and a fresh
        // GET.
        created.put("filter", Arrays.asList(item("device.os", "contains", "OS", true, false), item("status_code", "=", "1", false, true)));
        Map<String, Object> updated = postForMap("/api/testView", created);
        assertEquals(2, ((List<?>) updated.get("filter")).size());
        assertEquals(2, ((List<?>) getForMap("/api/testView/" + id).get("filter")).size());

        // The search "views" matches "Views iOS" regardless of case, and exactly one view name
        // contains it.
        Map<String, Object> page = postForMap("/api/testView/list", values("page", 1, "limit", 10, "searchValue", "views"));
        assertEquals(1, page.get("count"));
        List<String> usingOs = ok(rest.exchange("/api/testView/listUsesKeyName/device.os/", HttpMethod.GET, null, LIST)).stream()
                .map(v -> (String) v.get("name")).collect(Collectors.toList());
        // Default and the new view both use device.os as a key, so both names are listed.
        assertTrue(usingOs.containsAll(Arrays.asList("Default", "Views iOS")));
        assertFalse(ok(rest.exchange("/api/testView/listUsesKeyNames", HttpMethod.POST, new HttpEntity<>(Arrays.asList("device.version")), LIST)).isEmpty());
        // At least two, because Default and the new view use these keys; views from other tests
        // may add more.
        assertTrue(post("/api/testView/countUsesKeyNames", Arrays.asList("device.os", "device.version"), Long.class) >= 2);

        // A PUT carrying only id, name and a null showInDashboard renames the view. Setting
        // showInDashboard to true is forbidden, and taking the name "Default" is a conflict.
        Map<String, Object> renamed = ok(rest.exchange("/api/testView", HttpMethod.PUT,
                new HttpEntity<>(values("id", id, "name", "Views renamed", "showInDashboard", null)), MAP));
        assertEquals("Views renamed", renamed.get("name"));
        assertEquals(HttpStatus.FORBIDDEN, status(HttpMethod.PUT, "/api/testView", values("id", id, "showInDashboard", true)));
        assertEquals(HttpStatus.CONFLICT, status(HttpMethod.PUT, "/api/testView", values("id", id, "name", "Default")));

        assertEquals(HttpStatus.OK, status(HttpMethod.DELETE, "/api/testView/" + id, null));
        // The second delete finds nothing to remove and answers 404.
        assertEquals(HttpStatus.NOT_FOUND, status(HttpMethod.DELETE, "/api/testView/" + id, null));
    }

    @Test
    public void viewRules() {
        // Saved first so that the duplicate-name check below has a view to collide with.
        postForMap("/api/testView", view("Rules taken"));
        List<Map<String, Object>> refused = new ArrayList<>();
        // Each map below breaks one rule: a blank name, no keys, an unknown property, an unknown
        // operator, the status flag on another property, status_code without the flag, a status
        // "<>", a non-numeric status, a null value, two by-key items, or two status items.
        refused.add(view(" "));
        refused.add(values("name", "Rules no keys", "byKey", "date", "groupByKey1", "device.os"));
        refused.add(view("Rules unknown key", item("no.such.key", "=", "x", false, false)));
        refused.add(view("Rules operator", item("device.os", "like", "x", false, false)));
        refused.add(view("Rules status key", item("device.os", "=", "1", false, true)));
        refused.add(view("Rules status flag", item("status_code", "=", "1", false, false)));
        refused.add(view("Rules status operator", item("status_code", "<>", "1", false, true)));
        refused.add(view("Rules status value", item("status_code", "=", "Passed", false, true)));
        refused.add(view("Rules no value", item("device.os", "=", null, false, false)));
        refused.add(view("Rules two byKeys", item("device.os", "=", "a", true, false), item("device.version", "=", "b", true, false)));
        refused.add(view("Rules two statuses", item("status_code", "=", "1", false, true), item("status_code", "=", "2", false, true)));
        for (Map<String, Object> view : refused) {
            // The map's text is the failure message, so a failing case names itself.
            assertEquals(view.toString(), HttpStatus.BAD_REQUEST, status(HttpMethod.POST, "/api/testView", view));
        }
        assertEquals(HttpStatus.CONFLICT, status(HttpMethod.POST, "/api/testView", view("Rules taken")));
        // One status item and one by-key item together form a valid view.
        assertEquals(HttpStatus.OK, status(HttpMethod.POST, "/api/testView",
                view("Rules status", item("status_code", "=", "1", false, true), item("device.os", "=", "x", true, false))));
    }

    @Test
    public void summaries() throws Exception {
        // Five tests: SumOS version 1 Passed and Failed, version 2 Failed; SumDroid version 2
        // Skipped and Passed. The totals are Passed 2, Failed 2, Skipped 1, All 5.
        for (String[] t : new String[][]{{"Passed", "SumOS", "1"}, {"Failed", "SumOS", "1"}, {"Failed", "SumOS", "2"},
                {"Skipped", "SumDroid", "2"}, {"Passed", "SumDroid", "2"}}) {
            createTest(values("name", "summary " + t[2], "status", t[0], "device.os", t[1], "device.version", t[2]));
        }
        // The view goes as JSON in a query parameter through the {v} URI variable, so RestTemplate
        // encodes it. The filter keeps only tests whose names start with "summary ".
        String view = "{\"name\":\"Summary view\",\"byKey\":\"date\",\"groupByKey1\":\"device.os\",\"groupByKey2\":\"device.version\","
                + "\"filter\":[{\"property\":\"name\",\"operator\":\"startswith\",\"value\":\"summary \"}]}";

        String html = rest.getForObject("/api/testView/summary/html?testView={v}", String.class, view);
        assertTrue(html.contains("<h1>Summary view</h1>"));
        assertTrue(html.contains("data:image/png;base64,"));
        // Whitespace is removed so the checks do not depend on how the HTML is laid out.
        assertTrue(html, html.replaceAll("\\s", "").contains("Passed</td><td>2</td>"));
        assertTrue(html.replaceAll("\\s", "").contains("Failed</td><td>2</td>"));
        assertTrue(html.replaceAll("\\s", "").contains("All</td><td>5</td>"));
        // SumOS row: 3 tests, 1 passed, 2 failed, and 66.7% is 2 of 3 rounded to one decimal.
        assertTrue(html.replaceAll("\\s", "").contains("<td>SumOS</td><td>3</td><td>1</td><td>2</td><td>66.7%</td>"));

        byte[] pdf = rest.getForObject("/api/testView/summary/pdf?testView={v}", byte[].class, view);
        // Only page 1 is read, so every expected text must be on the first page.
        String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
        assertTrue(text, text.contains("Summary view"));
        assertTrue(text.contains("SumDroid"));
        assertTrue(text.contains("66.7%"));
        assertTrue(text.contains("Skipped"));
    }
}
