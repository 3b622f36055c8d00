/*
 * Drives ManagerPublisherFactory, ManagerPublisher and ManagerServerInteractions against the
 * server under the cloud policy, signing in by password, by access key, or by access key with a
 * project. Results are checked either by reading the test back over REST as the cloud admin or by
 * querying the database through the autowired JdbcTemplate.
 */
package com.torlelin.manager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.CloudTestBase;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The publishing API library against the server under the cloud policy.
 */
public class ManagerPublisherCloudTest extends CloudTestBase {

    /**
     * The random port chosen by the embedded server for this context.
     */
    @LocalServerPort
    private int port;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private String url() {
        // Host and port without a scheme, in the form passed to setUrl.
        return "localhost:" + port;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> keyValues(long testId, String project) {
        // Reads the test as the cloud admin in the given project and returns only its keyValues
        // map.
        return (Map<String, String>) ok(call(HttpMethod.GET, "/api/tests/" + testId, ADMIN, project, null, Map.class)).get("keyValues");
    }

    @Test
    public void publishersWithCredentialsAccessKeyAndProject() throws Exception {
        // Signs in with alice's name and password and no project; create() must still give the
        // session a test id.
        TestSession withPassword = new TestSession("api password").setUrl(url()).setUsername("alice").setPassword("alice-password");
        ManagerPublisher publisher = ManagerPublisherFactory.create(withPassword);
        assertTrue(withPassword.haveTestId());
        assertTrue(publisher.addProperty("api.key", "by password").get());
        // The property written through the password session is found on the test when it is read
        // in project shop.
        assertEquals("by password", keyValues(Long.parseLong(withPassword.getManagerTestId()), "shop").get("api.key"));

        // The admin's access key alone, with no project, is enough to create a test.
        TestSession withKey = new TestSession("api key").setUrl(url()).setAccessKey("admin-key");
        ManagerPublisherFactory.create(withKey);
        assertTrue(withKey.haveTestId());

        // The project is given as "Web" while the users file names it "web"; the session keeps the
        // spelling it was given.
        TestSession withProject = new TestSession("api project").setUrl(url()).setAccessKey("alice-key").setProject("Web");
        publisher = ManagerPublisherFactory.create(withProject);
        assertEquals("Web", withProject.getProject());
        assertNotNull(withProject.getManagerProjectId());
        assertNotNull(withProject.getSessionIdHeaderValue());
        // The session cookie serves the next call in place of the access key.
        assertTrue(publisher.addProperty("api.key", "by session").get());
        // The test created in the "Web" session is read back with project "web".
        assertEquals("by session", keyValues(Long.parseLong(withProject.getManagerTestId()), "web").get("api.key"));
    }

    @Test
    public void deletingTestsAndTransactions() throws Exception {
        // The cloud admin's key in web; the same TestTransaction object is sent twice, once
        // synchronously and once asynchronously, giving two ids.
        TestSession admin = new TestSession("api delete").setUrl(url()).setAccessKey("admin-key").setProject("web");
        ManagerPublisher publisher = ManagerPublisherFactory.create(admin);
        long projectId = Long.parseLong(admin.getManagerProjectId());
        long testId = Long.parseLong(admin.getManagerTestId());
        TestTransaction transaction = new TestTransaction();
        transaction.setName("api tx");
        long first = publisher.createTestTransaction(transaction);
        long second = publisher.createTestTransactionAsync(transaction).get();

        // A session without a test of its own, used only to call delete as alice.
        ManagerPublisher alice = TestSession.createTestLessSession().setUrl(url()).setAccessKey("alice-key").setProject("web").createPublisher();
        try {
            alice.deleteTestTransaction(first);
            // AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it.
            throw new AssertionError("a user who is no admin of web deleted a transaction");
        } catch (UnexpectedStatusException e) {
            // Alice is not an admin of web, so the server answers 403 and the library reports the
            // status through getGot().
            assertEquals(403, e.getGot());
        }
        publisher.deleteTestTransaction(first);
        assertTrue(publisher.deleteTestTransactionAsync(second).get());
        // Both transactions are gone from the table, whichever call deleted them.
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from test_transactions where id in (?, ?)", Integer.class, first, second).intValue());

        // Removes the session's own test row from the tests table of the session's project.
        publisher.deleteTestEntry();
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from tests_" + projectId + " where test_id = ?", Integer.class, testId).intValue());
    }

    @Test
    public void projectPropertyIsAddedOnce() throws Exception {
        // Called twice on purpose: the second call must not add a second key.
        ManagerServerInteractions.addProjectProperty("api.property", url(), "admin", "admin-password", "shop", null);
        ManagerServerInteractions.addProjectProperty("api.property", url(), "admin", "admin-password", "shop", null);
        long shop = jdbcTemplate.queryForObject("select project_id from projects where name = 'shop'", Long.class);
        // Exactly one mkeys row for the key in shop.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from mkeys where project_id = ? and name = 'api.property'",
                Integer.class, shop).intValue());
        try {
            // A key name that starts with a digit and holds a space is rejected.
            ManagerServerInteractions.addProjectProperty("1 invalid", url(), "admin", "admin-password", "shop", null);
            throw new AssertionError("an invalid key name was accepted");
        } catch (RuntimeException e) {
            // The library reports the server's refusal as a RuntimeException whose message carries
            // the server's reason.
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid key name"));
        } catch (IOException e) {
            throw e;
        }
    }
}
