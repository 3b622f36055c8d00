/*
 * Checks the rules TestSession keeps for credentials, for merging session cookies and for building
 * the test URL, and the link TestTransaction builds. The assertions expect credentials to mean
 * either a username with a password or a non-blank access key, and the session to be kept only
 * while the username stays the same.
 */
package com.torlelin.manager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.http.message.BasicHeader;
import org.junit.Test;

public class TestSessionTest {

    @Test
    public void credentials() {
        TestSession session = new TestSession("t");
        assertFalse(session.haveCredentials());
        session.setUsername("user");
        // A username alone is expected not to count as credentials.
        assertFalse(session.haveCredentials());
        session.setPassword("secret");
        assertTrue(session.haveCredentials());
        assertTrue(new TestSession("t").setAccessKey("key").haveCredentials());
        // An access key of only a space is expected not to count.
        assertFalse(new TestSession("t").setAccessKey(" ").haveCredentials());
    }

    @Test
    public void sessionCookiesAreMergedAndDroppedWithTheCredentials() {
        TestSession session = new TestSession("t").setUrl("localhost:8080").setUsername("user");
        session.setSessionHeaders(Arrays.asList(
                new BasicHeader("Set-Cookie", TestSession.SESSION_ID_HEADER + "=abc; Path=/; HttpOnly")));
        // The second Set-Cookie list is expected to be added to the first, not to replace it,
        // which gives the two headers checked below.
        session.setSessionHeaders(Arrays.asList(new BasicHeader("Set-Cookie", "SEETEST-REPORTER-X=1")));
        // The session id is expected to be the cookie's value without its attributes: "abc" from
        // "...=abc; Path=/; HttpOnly".
        assertEquals("abc", session.getSessionIdHeaderValue());
        assertEquals(2, session.getSessionHeaders().size());
        assertTrue(session.getSessionHeadersAsString().contains(TestSession.SESSION_ID_HEADER + "=abc"));

        // Changing the project is expected to keep the session.
        session.setProject("other");
        assertTrue(session.haveSession());
        session.setUsername("user");
        assertTrue(session.haveSession());
        // A different username is expected to drop the session; setting the same username again
        // keeps it.
        session.setUsername("another");
        assertFalse(session.haveSession());
    }

    @Test
    public void testUrl() {
        assertEquals("/#/test/42/project/demo/",
                new TestSession("t").setManagerTestId("42").setProject("demo").getTestUrl());
        try {
            // Without a project, getTestUrl is expected to throw an IllegalStateException whose
            // message names the project.
            new TestSession("t").setManagerTestId("42").getTestUrl();
            throw new AssertionError("a test url without a project");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("project"));
        }
    }

    @Test
    public void transactionLink() {
        assertEquals("/test-trans/index.html?trans_id=17&token=k", TestTransaction.buildLink(17L, "k"));
        // An empty token is expected to leave the token parameter out of the link.
        assertEquals("/test-trans/index.html?trans_id=17", TestTransaction.buildLink(17L, ""));
    }
}
