/*
 * Exercises the REST API under the cloud policy, signing in as the ALICE, BOB and ADMIN
 * credentials that the base class supplies. The first test covers login, the session cookie,
 * project selection and per-project rights. The second covers the jobs only the cloud admin may
 * run: listing cloud projects, and creating, renaming, configuring and sizing projects. Each
 * request goes through call, and the 2xx bodies are unwrapped with ok.
 */
package com.torlelin.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.CloudTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Under the cloud policy: who the caller is, the projects it may select, and the cloud admin's
 * project jobs.
 */
public class CloudUserAndProjectTest extends CloudTestBase {

    /**
     * Reads a JSON object response as a raw Map, so the unchecked cast to Map<String, Object> is
     * suppressed here rather than at every call.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> map(HttpMethod method, String path, String authorization, String project, Object body) {
        return ok(call(method, path, authorization, project, body, Map.class));
    }

    /**
     * Same idea as map, but for GET endpoints that answer with a JSON array of objects and take no
     * project or body.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String path, String authorization) {
        return ok(call(HttpMethod.GET, path, authorization, null, null, List.class));
    }

    @Test
    public void currentUserAndItsProjects() {
        // The server configuration is readable without credentials, while /api/currentUser answers
        // 401 both with no credentials and with a wrong password.
        assertEquals(HttpStatus.OK, rest.getForEntity("/api/serverConfiguration", String.class).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, rest.postForEntity("/api/currentUser", null, String.class).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.POST, "/api/currentUser", basic("alice", "wrong"), null, null, String.class).getStatusCode());

        // Alice belongs to shop and web, and the first of them, shop, starts out selected.
        ResponseEntity<Map> response = call(HttpMethod.POST, "/api/currentUser", ALICE, null, null, Map.class);
        Map<String, Object> user = ok(response);
        assertEquals("alice", user.get("username"));
        assertEquals(Arrays.asList("shop", "web"), user.get("projects"));
        assertEquals("shop", user.get("selectedProjectName"));
        assertEquals(false, user.get("cloudAdmin"));

        // Only the name=value pair before the first ';' is kept, so the cookie attributes are not
        // sent back.
        String cookie = response.getHeaders().getFirst(HttpHeaders.SET_COOKIE).split(";")[0];
        assertTrue(cookie, cookie.startsWith("SEETEST-REPORTER-JSESSIONID="));
        // The login's session cookie is reused, so this selection of "Web/" runs inside alice's
        // session; the id it returns must equal the id of project web.
        HttpHeaders session = as(null, "Web/");
        session.set(HttpHeaders.COOKIE, cookie);
        long webId = ok(rest.exchange("/api/currentUser/selectProject", HttpMethod.POST, new org.springframework.http.HttpEntity<>(session), Long.class));
        assertEquals("web", map(HttpMethod.GET, "/api/projects/byname/web", ALICE, null, null).get("name"));
        assertEquals(webId, ((Number) map(HttpMethod.GET, "/api/projects/byname/web", ALICE, null, null).get("id")).longValue());

        Map<String, Object> cloudUser = map(HttpMethod.POST, "/api/currentUser/cloudUser", ALICE, null, null);
        // One flag per project, in the same order as the projects: alice is project admin of the
        // first and not of the second.
        assertEquals(Arrays.asList(true, false), ((List<Map<String, Object>>) cloudUser.get("projects")).stream()
                .map(p -> p.get("projectAdmin")).collect(Collectors.toList()));

        // Bob is refused both the selection of shop and a test read inside shop.
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.POST, "/api/currentUser/selectProject", BOB, "shop", null, String.class).getStatusCode());
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.GET, "/api/tests/1", BOB, "shop", null, String.class).getStatusCode());

        // The cloud admin sees the same two reporter projects and may select any name, even one
        // that matches no project.
        Map<String, Object> admin = map(HttpMethod.POST, "/api/currentUser", ADMIN, null, null);
        assertEquals(true, admin.get("cloudAdmin"));
        assertEquals(Arrays.asList("shop", "web"), admin.get("projects"));
        assertEquals(HttpStatus.OK, call(HttpMethod.POST, "/api/currentUser/selectProject", ADMIN, "anything", null, String.class).getStatusCode());
    }

    @Test
    public void cloudAdminProjectJobs() {
        List<Map<String, Object>> cloud = list("/api/projects/cloud", ADMIN);
        // The cloud list also holds legacy, which is reported as inactive.
        assertEquals(Arrays.asList("shop", "web", "legacy"), cloud.stream().map(p -> p.get("name")).collect(Collectors.toList()));
        assertEquals(false, cloud.get(2).get("active"));
        // The select runs before the filtered list, and the assertion expects shop to be missing
        // from the onlyNotInReporter list once it has been selected.
        ok(call(HttpMethod.POST, "/api/currentUser/selectProject", ADMIN, "shop", null, Long.class));
        assertFalse(list("/api/projects/cloud?onlyNotInReporter=true", ADMIN).stream().anyMatch(p -> "shop".equals(p.get("name"))));
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.GET, "/api/projects/cloud", ALICE, null, null, String.class).getStatusCode());

        // The given name is stored in a normalised form, "Legacy Project" becoming
        // "legacy_project"; creating that name again gives 409, and a non-admin gets 403.
        Map<String, Object> created = map(HttpMethod.GET, "/api/projects/create/Legacy Project", ADMIN, null, null);
        assertEquals("legacy_project", created.get("name"));
        assertEquals(HttpStatus.CONFLICT, call(HttpMethod.GET, "/api/projects/create/legacy_project", ADMIN, null, null, String.class).getStatusCode());
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.GET, "/api/projects/create/other", ALICE, null, null, String.class).getStatusCode());

        // Renaming to "Archive" keeps the project id, and the lookup by the lower-case name
        // "archive" finds it. Renaming it to the existing name shop gives 409.
        assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "/api/projects/legacy_project/Archive", ADMIN, null, null, String.class).getStatusCode());
        assertEquals(created.get("id"), map(HttpMethod.GET, "/api/projects/byname/archive", ADMIN, null, null).get("id"));
        assertEquals(HttpStatus.CONFLICT, call(HttpMethod.PUT, "/api/projects/archive/shop", ADMIN, null, null, String.class).getStatusCode());

        // The PUT body carries the id plus only the settings to change, and the response echoes
        // them.
        Map<String, Object> updated = map(HttpMethod.PUT, "/api/projects", ADMIN, null,
                values("id", created.get("id"), "allowNewKeysFromCode", false, "attachmentsMaxAllowedSize", 5, "allowUsersDeteleTests", true));
        assertEquals(false, updated.get("allowNewKeysFromCode"));
        assertEquals(5, updated.get("attachmentsMaxAllowedSize"));
        assertEquals(true, updated.get("allowUsersDeteleTests"));
        // With allowNewKeysFromCode off, a test posted into archive is stored, but its unknown key
        // new.key is dropped from keyValues.
        String testId = ok(call(HttpMethod.POST, "/api/tests/json", ADMIN, "archive", values("name", "t", "new.key", "x"), String.class));
        assertFalse(((Map<?, ?>) map(HttpMethod.GET, "/api/tests/" + testId, ADMIN, "archive", null).get("keyValues")).containsKey("new.key"));
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.PUT, "/api/projects", ALICE, null, values("id", created.get("id")), String.class).getStatusCode());

        // Only lower bounds are checked, because the counts and sizes depend on what other tests
        // have stored.
        Map<String, Object> summary = map(HttpMethod.GET, "/api/projects/storage-summary", ADMIN, null, null);
        assertTrue(((Number) summary.get("projectCount")).intValue() >= 3);
        assertTrue(((Number) summary.get("diskTotal")).longValue() > 0);
        assertTrue(((String) summary.get("uploadDirPath")).endsWith("test-uploads"));
    }
}
