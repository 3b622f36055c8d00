/*
 * Base of the server tests: its static block drops the manager_test database, has DatabaseCreator
 * build it again as the start does, and empties the upload folder, all before the Spring context
 * starts. A static initializer runs once per JVM when the first subclass loads, so every test
 * class in a run shares that database and folder. Subclasses call the server through the autowired
 * TestRestTemplate; the helpers build multipart uploads and JSON bodies, and ok() turns any
 * non-2xx answer into an assertion failure.
 */
package com.torlelin.manager;

import com.torlelin.manager.utils.DatabaseCreator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The server on a random port, under the default policy, on a database and an upload folder of the
 * tests' own, made anew for each run; the database is made as the start makes a missing one.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ManagerApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.datasource.url=" + ServerTestBase.DATABASE_URL,
                "reports-upload-dir-path=" + ServerTestBase.UPLOAD_FOLDER, "delete.attachments.cron=${test.cleanup.cron:0 0 0 1 1 *}",
                "manager.security.policy=none"})
public abstract class ServerTestBase {

    // Also named in the @SpringBootTest properties, so the server and this static setup use the
    // same database.
    public static final String DATABASE_URL = "jdbc:postgresql://127.0.0.1:5432/manager_test";
    // Relative, so it resolves against the working directory of the test run.
    public static final String UPLOAD_FOLDER = "target/test-uploads";
    // The anonymous subclass keeps the generic type past erasure, so JSON bodies are read as
    // Map<String, Object>.
    public static final ParameterizedTypeReference<Map<String, Object>> MAP = new ParameterizedTypeReference<Map<String, Object>>() {};

    static {
        // Connects to the postgres database, since the database being dropped cannot be the
        // connected one.
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement statement = con.createStatement()) {
            // Dropping first means each run starts from a freshly created schema rather than one
            // left by an earlier run.
            statement.execute("drop database if exists manager_test");
            Properties properties = new Properties();
            properties.setProperty("spring.datasource.url", DATABASE_URL);
            properties.setProperty("spring.datasource.username", "postgres");
            properties.setProperty("spring.datasource.password", "");
            // createDatabaseIfNotExists reads its settings from a properties file path, so the
            // connection settings are stored in a temporary file.
            File file = File.createTempFile("manager_test", ".properties");
            try (FileWriter writer = new FileWriter(file)) {
                properties.store(writer, null);
            }
            new DatabaseCreator().createDatabaseIfNotExists(file.getAbsolutePath());
            // Emptied and made again so attachments from an earlier run cannot satisfy file
            // assertions.
            FileSystemUtils.deleteRecursively(new File(UPLOAD_FOLDER));
            new File(UPLOAD_FOLDER).mkdirs();
        } catch (Exception e) {
            // Failing here stops the class from loading, so no test runs against a half-made
            // database.
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TestRestTemplate rest;

    // Arguments alternate key then value: values("name", "x", "logs", true) gives {name=x,
    // logs=true}. Keys must be Strings, a repeated key keeps its last value, and an odd count
    // fails on the last key.
    protected static Map<String, Object> values(Object... keysAndValues) {
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    // ok() makes any non-2xx response fail the test.
    protected <T> T post(String url, Object body, Class<T> type) {
        return ok(rest.postForEntity(url, body, type));
    }

    protected Map<String, Object> postForMap(String url, Object body) {
        // A body that is already an HttpEntity is sent as is, keeping its headers; anything else
        // is wrapped without headers.
        return ok(rest.exchange(url, HttpMethod.POST, body instanceof HttpEntity ? (HttpEntity<?>) body : new HttpEntity<>(body), MAP));
    }

    protected Map<String, Object> getForMap(String url) {
        // A null entity sends no body and no extra headers.
        return ok(rest.exchange(url, HttpMethod.GET, null, MAP));
    }

    protected long createTest(Map<String, Object> values) {
        // The server answers with the new test's id as text; a non-numeric answer throws
        // NumberFormatException.
        return Long.parseLong(post("/api/tests/json", values, String.class));
    }

    /**
     * Uploads as the clients do: a multipart PUT whose file part carries the given name.
     */
    protected ResponseEntity<String> upload(String url, String fileName, byte[] content) {
        return rest.exchange(url, HttpMethod.PUT, multipart("file", fileName, content), String.class);
    }

    // Each part holds a resource whose getFilename returns the given name, so the part is sent as
    // a file.
    protected static HttpEntity<MultiValueMap<String, Object>> multipart(String part, String fileName, byte[] content) {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add(part, file(fileName, content));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<>(parts, headers);
    }

    protected static ByteArrayResource file(String fileName, byte[] content) {
        // A plain ByteArrayResource has no filename; overriding getFilename puts one into the
        // part's Content-Disposition.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        };
    }

    /**
     * The names of a zip's entries, in their order.
     */
    protected static List<String> entries(byte[] zip) throws Exception {
        List<String> result = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only the entry headers are read; entry contents are skipped.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                result.add(entry.getName());
            }
        }
        return result;
    }

    // Returns the body, which may be null on an empty 2xx answer.
    protected static <T> T ok(ResponseEntity<T> response) {
        if (!response.getStatusCode().is2xxSuccessful()) {
            // The status and body text go into the message, so a failing test shows the server's
            // reply.
            throw new AssertionError(response.getStatusCode() + ": " + response.getBody());
        }
        return response.getBody();
    }
}
