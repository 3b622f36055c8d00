/*
 * Runs as the cloud admin, alice and bob against the server under the cloud policy, covering key
 * rules, what a test delete removes, who may delete transactions, and who may create, edit or
 * delete a test view. Each helper wraps call(); map and create require a 2xx answer, while status
 * returns the code so refusals can be asserted. Rows the REST API does not expose are checked
 * through the autowired JdbcTemplate, which reads the same database the server writes.
 */
package com.torlelin.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torlelin.manager.CloudTestBase;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Under the cloud policy: keys as a cloud admin, deleting tests and test transactions, and who may
 * edit a test view.
 */
public class CloudKeysAndDeletionTest extends CloudTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @SuppressWarnings("unchecked")
    private Map<String, Object> map(HttpMethod method, String path, String authorization, String project, Object body) {
        return ok(call(method, path, authorization, project, body, Map.class));
    }

    /**
     * Returns the status unchecked so a test can assert 4xx answers.
     */
    private HttpStatus status(HttpMethod method, String path, String authorization, String project, Object body) {
        return call(method, path, authorization, project, body, String.class).getStatusCode();
    }

    private long create(String authorization, String project, Map<String, Object> values) {
        // The body is the new test's id as text.
        return Long.parseLong(ok(call(HttpMethod.POST, "/api/tests/json", authorization, project, values, String.class)));
    }

    private long projectId(String name) {
        // The id comes back as a JSON number whose Java type may vary, so it is read through
        // Number.
        return ((Number) map(HttpMethod.GET, "/api/projects/byname/" + name, ADMIN, null, null).get("id")).longValue();
    }

    private int count(String sql, Object... args) {
        // queryForObject expects exactly one row; every query here is a count or reads a single
        // key.
        return jdbcTemplate.queryForObject(sql, Integer.class, args);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void keysOfACloudAdmin() {
        // A name that starts with a digit is refused.
        assertEquals(HttpStatus.BAD_REQUEST, status(HttpMethod.POST, "/api/keys", ADMIN, "shop", values("name", "1st.key")));
        // NUMBER is refused as a type, while STRING below is accepted.
        assertEquals(HttpStatus.BAD_REQUEST, status(HttpMethod.POST, "/api/keys", ADMIN, "shop", values("name", "typed", "type", "NUMBER")));
        Map<String, Object> key = map(HttpMethod.POST, "/api/keys", ADMIN, "shop", values("name", "build.id", "type", "STRING"));
        assertEquals("STRING", key.get("dataType"));
        assertEquals(false, key.get("protected"));
        // A name that differs only in case collides with build.id.
        assertEquals(HttpStatus.CONFLICT, status(HttpMethod.POST, "/api/keys", ADMIN, "shop", values("name", "BUILD.ID")));
        // Even as an admin of shop, alice may not create keys.
        assertEquals(HttpStatus.FORBIDDEN, status(HttpMethod.POST, "/api/keys", ALICE, "shop", values("name", "other")));

        // The test carries a value for the new key.
        long testId = create(ALICE, "shop", values("name", "keyed", "build.id", "42"));
        // A test view that uses build.id as its byKey, to show that deleting the key also removes
        // the view.
        map(HttpMethod.POST, "/api/testView", ALICE, "shop", values("name", "By build", "byKey", "build.id",
                "groupByKey1", "device.os", "groupByKey2", "device.version"));
        // Deleting the key removes its value from the test and drops the view that used it.
        assertEquals(HttpStatus.OK, status(HttpMethod.DELETE, "/api/keys/" + key.get("id"), ADMIN, "shop", null));
        assertFalse(((Map<String, String>) map(HttpMethod.GET, "/api/tests/" + testId, ALICE, "shop", null).get("keyValues"))
                .containsKey("build.id"));
        assertEquals(0, count("select count(*) from test_views where name = 'By build'"));
        // The next key created takes the index the deleted key had.
        assertEquals(key.get("index"), map(HttpMethod.POST, "/api/keys", ADMIN, "shop", values("name", "build.tag")).get("index"));

        Map<String, Object> date = ((List<Map<String, Object>>) ok(call(HttpMethod.GET, "/api/keys", ADMIN, "shop", null, List.class)))
                .stream().filter(k -> "date".equals(k.get("name"))).findFirst().get();
        // The built-in date key cannot be deleted and gets 409.
        assertEquals(HttpStatus.CONFLICT, status(HttpMethod.DELETE, "/api/keys/" + date.get("id"), ADMIN, "shop", null));
    }

    @Test
    public void deletingTestsAndTransactions() {
        long shop = projectId("shop");
        // The test has a device.os value, an attachment, a transaction and a data item, so the
        // delete must remove each of them.
        long testId = create(ALICE, "shop", values("name", "to delete", "device.os", "iOS"));
        ok(upload("/api/tests/file/" + testId + "/text", ALICE, "shop", "gone.txt", "gone".getBytes()));
        String path = jdbcTemplate.queryForObject("select file_path from attachments where test_id = ? and project_id = ?", String.class, testId, shop);
        long transactionId = ok(call(HttpMethod.POST, "/api/testtx", ALICE, "shop", values("name", "tx", "projectName", "shop", "testId", testId), Long.class));
        // Inserted directly, since no call in this test creates a data item.
        jdbcTemplate.update("insert into test_data_items(project_id, test_id, channel) values (?, ?, 'STEP')", shop, testId);
        // Read before the delete, so the drop of one in value_count can be checked.
        int osCount = count("select value_count from mkeys where project_id = ? and name = 'device.os'", shop);

        // Being admin of shop is not enough to delete tests while the project does not allow users
        // to.
        assertEquals(HttpStatus.FORBIDDEN, status(HttpMethod.POST, "/api/tests/delete", ALICE, "shop", Arrays.asList(testId)));
        assertEquals(HttpStatus.OK, status(HttpMethod.POST, "/api/tests/delete", ADMIN, "shop", Arrays.asList(testId)));
        assertEquals(0, count("select count(*) from attachments where test_id = ? and project_id = ?", testId, shop));
        assertEquals(0, count("select count(*) from test_data_items where test_id = ? and project_id = ?", testId, shop));
        assertEquals(0, count("select count(*) from test_transactions where id = ?", transactionId));
        // The deleted test held one device.os value, so value_count falls by one.
        assertEquals(osCount - 1, count("select value_count from mkeys where project_id = ? and name = 'device.os'", shop));
        // file_path is appended to UPLOAD_FOLDER as is; the file may go after the answer, so the
        // test waits up to five seconds.
        for (int i = 0; i < 50 && new File(UPLOAD_FOLDER + path).exists(); i++) {
            sleep();
        }
        assertFalse(new File(UPLOAD_FOLDER + path).exists());

        long second = create(ALICE, "shop", values("name", "user deletes"));
        // The flag name is spelled as the server's JSON field.
        map(HttpMethod.PUT, "/api/projects", ADMIN, null, values("id", (int) shop, "allowUsersDeteleTests", true));
        // With the project flag set, alice may delete her own test.
        assertEquals(HttpStatus.OK, status(HttpMethod.POST, "/api/tests/delete", ALICE, "shop", Arrays.asList(second)));
        assertEquals(0, count("select count(*) from tests_" + shop + " where test_id = ?", second));

        long byAlice = ok(call(HttpMethod.POST, "/api/testtx", ALICE, "shop", values("name", "tx", "projectName", "shop"), Long.class));
        // Bob selects web as his current project before his calls in it.
        ok(call(HttpMethod.POST, "/api/currentUser/selectProject", BOB, "web", null, Long.class));
        long byBob = ok(call(HttpMethod.POST, "/api/testtx", BOB, "web", values("name", "tx", "projectName", "web"), Long.class));
        // Bob is only a user of web, so he may not delete even his own transaction.
        assertEquals(HttpStatus.FORBIDDEN, status(HttpMethod.DELETE, "/api/testtx/" + byBob, BOB, "web", null));
        assertEquals(HttpStatus.OK, status(HttpMethod.DELETE, "/api/testtx/" + byAlice, ALICE, "shop", null));
        // The cloud admin may delete bob's transaction.
        assertEquals(HttpStatus.OK, status(HttpMethod.DELETE, "/api/testtx/" + byBob, ADMIN, "web", null));
    }

    @Test
    public void testViewRights() {
        ok(call(HttpMethod.POST, "/api/currentUser/selectProject", BOB, "web", null, Long.class));
        Map<String, Object> view = values("name", "Bob's view", "byKey", "date", "groupByKey1", "device.os", "groupByKey2", "device.version");
        // The server records bob as the creator.
        Map<String, Object> created = map(HttpMethod.POST, "/api/testView", BOB, "web", view);
        assertEquals("bob", created.get("createdBy"));
        Object id = created.get("id");
        created.remove("createdBy");
        // The view is sent back with createdBy removed, and the answer still names bob.
        assertEquals("bob", map(HttpMethod.POST, "/api/testView", BOB, "web", created).get("createdBy"));

        // The creator may rename his view but may not put it on the dashboard.
        assertEquals(HttpStatus.FORBIDDEN, status(HttpMethod.PUT, "/api/testView", BOB, "web", values("id", id, "showInDashboard", true)));
        assertEquals(HttpStatus.OK, status(HttpMethod.PUT, "/api/testView", BOB, "web", values("id", id, "name", "Bob's")));
        // Alice is only a user of web and may not edit bob's view.
        assertEquals(HttpStatus.FORBIDDEN, status(HttpMethod.PUT, "/api/testView", ALICE, "web", values("id", id, "name", "Alice's")));
        created.put("name", "Alice's");
        // The body still carries the id of web's view, and sending it in project shop gets 400.
        assertEquals(HttpStatus.BAD_REQUEST, status(HttpMethod.POST, "/api/testView", ALICE, "shop", created));
        // The cloud admin may put the view on the dashboard.
        assertEquals(HttpStatus.OK, status(HttpMethod.PUT, "/api/testView", ADMIN, "web", values("id", id, "showInDashboard", true)));
        assertEquals(HttpStatus.FORBIDDEN, status(HttpMethod.DELETE, "/api/testView/" + id, ALICE, "web", null));
        // The creator may delete his own view; alice, as a user of web, may not.
        assertEquals(HttpStatus.OK, status(HttpMethod.DELETE, "/api/testView/" + id, BOB, "web", null));

        Map<String, Object> shopView = map(HttpMethod.POST, "/api/testView", ADMIN, "shop", view);
        shopView.put("showInDashboard", true);
        // As an admin of shop, alice may put a view the cloud admin made onto the dashboard and
        // then delete it.
        assertEquals(true, map(HttpMethod.POST, "/api/testView", ALICE, "shop", shopView).get("showInDashboard"));
        assertEquals(HttpStatus.OK, status(HttpMethod.DELETE, "/api/testView/" + shopView.get("id"), ALICE, "shop", null));
    }

    /**
     * Waits 100 ms and rethrows an interrupt unchecked, so the test method needs no throws clause.
     */
    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
