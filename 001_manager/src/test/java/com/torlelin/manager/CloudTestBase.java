/*
 * Starts a CloudStandIn server on a users file written to a temporary file, and sets its port as
 * the system property cloud.test.port before Spring builds the context, so the ${cloud.test.port}
 * placeholder resolves. The @SpringBootTest here replaces the base class's one, so subclasses get
 * the cloud policy, a fixed cleanup cron, and a pg_dump path taken from test.pg.dump when a
 * subclass sets it.
 */
package com.torlelin.manager;

import com.torlelin.cloud.CloudStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * The server under the cloud policy, asking the cloud stand-in started here with users of the
 * tests' own: admin (cloud admin), alice (admin of shop, user of web) and bob (user of web).
 */
@SpringBootTest(classes = ManagerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.datasource.url=" + ServerTestBase.DATABASE_URL,
                "reports-upload-dir-path=" + ServerTestBase.UPLOAD_FOLDER, "delete.attachments.cron=0 0 0 1 1 *",
                "manager.security.policy=cloud", "manager.security.cloud.host=127.0.0.1",
                "manager.security.cloud.port=${cloud.test.port}", "pg_dump.full.path=${test.pg.dump:/usr/bin/pg_dump}"})
public abstract class CloudTestBase extends ServerTestBase {

    // Sent as a Bearer access key; the same key stands in the admin's line of the users file
    // below.
    protected static final String ADMIN = "Bearer admin-key";
    protected static final String ALICE = basic("alice", "alice-password");
    protected static final String BOB = basic("bob", "bob-password");

    static {
        try {
            File users = File.createTempFile("cloud-users", ".txt");
            // Bob's line has "-" where the other users have their access keys.
            Files.write(users.toPath(), Arrays.asList(
                    "user admin admin-password admin-key cloudAdmin",
                    "user alice alice-password alice-key user shop:admin web",
                    "user bob bob-password - user web",
                    "project shop active",
                    "project web active",
                    "project legacy inactive"));
            // start(0) returns the port the server listens on, which becomes the property the
            // Spring configuration reads.
            System.setProperty("cloud.test.port", String.valueOf(new CloudStandIn(users).start(0)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Joins user and password with a colon and Base64-encodes the bytes in the platform's default
    // charset.
    protected static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    // A null argument leaves its header out, so a test can call with no credentials or with no
    // project.
    protected static HttpHeaders as(String authorization, String project) {
        HttpHeaders headers = new HttpHeaders();
        if (authorization != null) {
            headers.set(HttpHeaders.AUTHORIZATION, authorization);
        }
        if (project != null) {
            headers.set("ReporterProject", project);
        }
        return headers;
    }

    // The entity built by multipart carries only the content type, so its body is wrapped again
    // together with the credential and project headers.
    protected ResponseEntity<String> upload(String url, String authorization, String project, String fileName, byte[] content) {
        HttpHeaders headers = as(authorization, project);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange(url, HttpMethod.PUT, new HttpEntity<>(multipart("file", fileName, content).getBody(), headers), String.class);
    }

    // The status is not checked, so tests can assert a 403 or 400; wrap the result in ok() to
    // require a 2xx.
    protected <T> ResponseEntity<T> call(HttpMethod method, String path, String authorization, String project, Object body, Class<T> type) {
        return rest.exchange(path, method, new HttpEntity<>(body, as(authorization, project)), type);
    }
}
