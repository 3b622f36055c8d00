/*
 * Starts one embedded Spring Boot server per test class on a free port. It runs against a
 * PostgreSQL database that is dropped and then handed to DatabaseCreator, and against an upload
 * folder that is emptied first. After start it publishes the address and credentials as the system
 * properties manager.url, manager.user and manager.password. The static helpers read back what the
 * server stored through its REST API with one shared RestTemplate: test fetches a test's JSON by
 * id, and keyValues, attachments and types pick parts of it. testsNamed lists tests by name prefix
 * and content downloads one attachment. Every helper relies on url, which is set only in
 * startServer.
 */
package com.torlelin.manager.client;

import com.torlelin.manager.ManagerApplication;
import com.torlelin.manager.utils.DatabaseCreator;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.client.RestTemplate;

/**
 * The server, started from its run directory (the tests' working directory) on a free port, with
 * a database and an upload folder of the tests' own; manager.url and credentials point at it.
 */
public abstract class ClientTestBase {

    /**
     * The same name goes into the drop statement, the temporary properties file and the server's
     * datasource URL, so all three refer to one database.
     */
    private static final String DATABASE = "manager_client_test";
    protected static final String UPLOAD_FOLDER = "target/client-test-uploads";
    protected static final RestTemplate rest = new RestTemplate();
    protected static String url;
    private static ConfigurableApplicationContext server;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The file is made in the per-test temporary folder, so it disappears after each test. newFile
     * fails if the same name is used twice in one test.
     */
    protected File file(String name, String content) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement statement = con.createStatement()) {
            // The connection goes to the postgres database because PostgreSQL cannot drop the
            // database a session is connected to. "if exists" lets the very first run pass.
            statement.execute("drop database if exists " + DATABASE);
        }
        // DatabaseCreator takes a properties file path, so the datasource URL and user are written
        // to a temporary file holding the same values given to the server below.
        File config = File.createTempFile("client_test", ".properties");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + DATABASE
                    + "\nspring.datasource.username=postgres\nspring.datasource.password=\n");
        }
        new DatabaseCreator().createDatabaseIfNotExists(config.getPath());
        // Deleting and recreating the folder keeps uploads of earlier runs from showing up among a
        // test's attachments.
        FileSystemUtils.deleteRecursively(new File(UPLOAD_FOLDER));
        new File(UPLOAD_FOLDER).mkdirs();
        // Port 0 makes the embedded container choose a free port, which is only known after start
        // and is read back below.
        server = new SpringApplicationBuilder(ManagerApplication.class).run("--server.port=0",
                "--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "--reports-upload-dir-path=" + UPLOAD_FOLDER,
                "--manager.security.policy=none");
        // The cast holds because running a web application this way yields an
        // EmbeddedWebApplicationContext. For example, a chosen port of 54321 gives url
        // "localhost:54321".
        url = "localhost:" + ((EmbeddedWebApplicationContext) server).getEmbeddedServletContainer().getPort();
        System.setProperty("manager.url", url);
        System.setProperty("manager.user", "tester");
        System.setProperty("manager.password", "secret");
    }

    @AfterClass
    public static void stopServer() {
        // Closing the context stops the embedded server. The database is kept until the next
        // startServer drops it.
        server.close();
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> test(Object id) {
        // id is only used through string concatenation, so a Number taken from JSON and a String
        // id both work.
        return rest.getForObject("http://" + url + "/api/tests/" + id, Map.class);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, String> keyValues(Object id) {
        // The cast is unchecked, so values of another type only fail where a caller uses them as
        // strings.
        return (Map<String, String>) test(id).get("keyValues");
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> attachments(Object id) {
        return (List<Map<String, Object>>) test(id).get("testAttachments");
    }

    /**
     * The tests whose name starts with the prefix, newest first.
     */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> testsNamed(String prefix) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Asks for the extra columns package and cause, keeps names starting with the prefix and
        // sorts by test_id descending, so element 0 is the newest test of that name.
        String request = "{\"keys\":[\"package\",\"cause\"],\"filter\":[{\"property\":\"name\",\"operator\":\"startswith\",\"value\":\""
                + prefix + "\"}],\"sort\":[{\"property\":\"test_id\",\"descending\":true}]}";
        // The list endpoint answers with a map whose "data" entry holds the rows, each a map of
        // column to value.
        return (List<Map<String, Object>>) rest.postForObject("http://" + url + "/api/tests/list",
                new HttpEntity<>(request, headers), Map.class).get("data");
    }

    protected static String content(Map<String, Object> attachment) {
        // The attachment's path is relative to the server, so only the scheme and host:port are
        // added.
        return rest.getForObject("http://" + url + attachment.get("path"), String.class);
    }

    protected static List<String> types(Object id) {
        // Keeps the server's attachment order, so callers can compare an ordered list of types.
        return Arrays.asList(attachments(id).stream().map(a -> (String) a.get("type")).toArray(String[]::new));
    }
}
