/*
 * Exercises the REST API under the default policy, with anonymous requests made through the base
 * class's rest template. The tests check the server configuration, the anonymous user and its
 * single "default" project, project lookups with an optional test count, and the key catalogue
 * before and after a test adds a key. They also check which write calls are refused and that the
 * saved settings round-trip through /api/jiraConfig.
 */
package com.torlelin.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.ServerTestBase;
import com.torlelin.manager.service.interfaces.KeyService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Under the default policy: the server configuration, the anonymous user in the "default"
 * project, the projects, the keys and the Jira settings.
 */
public class ProjectAndKeyRestControllerTest extends ServerTestBase {

    /**
     * Generic types are erased at run time, so this type reference lets exchange bind a JSON array
     * into a list of maps.
     */
    private static final ParameterizedTypeReference<List<Map<String, Object>>> LIST =
            new ParameterizedTypeReference<List<Map<String, Object>>>() {};

    /**
     * Collects the name field of each key object returned by the given key endpoint.
     */
    private List<String> keyNames(String path) {
        return ok(rest.exchange(path, HttpMethod.GET, null, LIST)).stream()
                .map(k -> (String) k.get("name")).collect(Collectors.toList());
    }

    @Test
    public void configurationAndAnonymousUser() {
        // The anonymous view reports no cloud integration and a limit of 1000 keys.
        Map<String, Object> configuration = getForMap("/api/serverConfiguration");
        assertEquals("12.6.0", configuration.get("version"));
        assertEquals(false, configuration.get("cloudIntegration"));
        assertEquals(1000, configuration.get("maxKeys"));

        // The anonymous user has an empty username and sees only the default project.
        Map<String, Object> user = postForMap("/api/currentUser", null);
        assertEquals("", user.get("username"));
        assertEquals(Collections.singletonList("default"), user.get("projects"));

        // A project is chosen through the ReporterProject header; "default/" resolves to the
        // default project, and the call returns that project's id.
        HttpHeaders headers = new HttpHeaders();
        headers.set("ReporterProject", "default/");
        Long projectId = post("/api/currentUser/selectProject", new HttpEntity<>(headers), Long.class);
        assertEquals(getForMap("/api/projects/byname/default").get("id"), projectId.intValue());
        // The cloudUser route answers 405 when cloud integration is off.
        assertEquals(HttpStatus.METHOD_NOT_ALLOWED, rest.postForEntity("/api/currentUser/cloudUser", null, String.class).getStatusCode());
    }

    @Test
    public void projectsWithTheirTestCount() {
        List<Map<String, Object>> projects = ok(rest.exchange("/api/projects", HttpMethod.GET, null, LIST));
        assertEquals(Collections.singletonList("default"), projects.stream().map(p -> p.get("name")).collect(Collectors.toList()));
        // The lookup by "Default" still finds the project, but testsCount stays null unless
        // includeTestCount=true is asked for.
        assertNull(getForMap("/api/projects/byname/Default").get("testsCount"));
        // The count is read before the new test is made, so the later read must be exactly one
        // higher.
        int count = (Integer) getForMap("/api/projects/byname/default?includeTestCount=true").get("testsCount");
        createTest(Collections.singletonMap("name", "counted"));
        assertEquals(count + 1, getForMap("/api/projects/byname/default?includeTestCount=true").get("testsCount"));
        assertEquals(false, projects.get(0).get("allowUsersDeteleTests"));
    }

    @Test
    public void keysFromTheStartAndFromTests() {
        // The protected keys exist from the start, while build.number is absent until a test
        // carries it.
        assertTrue(keyNames("/api/keys").containsAll(Arrays.asList(KeyService.PROTECTED_KEYS)));
        assertFalse(keyNames("/api/keys").contains("build.number"));
        Map<String, Object> values = new HashMap<>();
        values.put("name", "keyed");
        values.put("build.number", "17");
        createTest(values);
        assertTrue(keyNames("/api/keys/fresh").contains("build.number"));

        // After the one test, build.number has exactly one stored value and is not marked
        // protected.
        Map<String, Object> key = ok(rest.exchange("/api/keys/fresh", HttpMethod.GET, null, LIST)).stream()
                .filter(k -> "build.number".equals(k.get("name"))).findFirst().get();
        assertEquals(1, key.get("valueCount"));
        assertEquals(false, key.get("protected"));

        // Anonymous callers get 403 when they add or delete keys or create projects.
        assertEquals(HttpStatus.FORBIDDEN, rest.postForEntity("/api/keys", Collections.singletonMap("name", "other"), String.class).getStatusCode());
        assertEquals(HttpStatus.FORBIDDEN, rest.exchange("/api/keys/" + key.get("id"), HttpMethod.DELETE, null, String.class).getStatusCode());
        assertEquals(HttpStatus.FORBIDDEN, rest.getForEntity("/api/projects/create/other", String.class).getStatusCode());
    }

    @Test
    public void jiraConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("url", "https://jira.invalid");
        config.put("projectKey", "REP");
        config.put("username", "jira");
        config.put("password", "secret");
        // The first save has no id, so a new record is created and given an integer id.
        Map<String, Object> saved = postForMap("/api/jiraConfig", config);
        assertTrue(saved.get("id") instanceof Integer);

        Map<String, Object> read = getForMap("/api/jiraConfig");
        // The read returns the same fields as the save response and exposes no project field.
        assertEquals(saved, read);
        assertEquals("REP", read.get("projectKey"));
        assertFalse(read.containsKey("project"));
        // Posting again with the saved id changes that record in place, moving projectKey from REP
        // to OPS.
        config.put("id", saved.get("id"));
        config.put("projectKey", "OPS");
        post("/api/jiraConfig", config, Map.class);
        assertEquals("OPS", getForMap("/api/jiraConfig").get("projectKey"));
    }
}
