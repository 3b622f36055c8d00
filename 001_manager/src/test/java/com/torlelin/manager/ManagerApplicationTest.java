/*
 * Checks the start-up steps without the shared test server: merging a defaults file into the
 * configuration, creating a missing database through DatabaseCreator, and starting the whole
 * application twice on one empty database. It talks to a local PostgreSQL as user postgres with an
 * empty password and drops the databases it uses before each test, so every test starts from the
 * same state.
 */
package com.torlelin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.utils.DatabaseCreator;
import com.torlelin.manager.utils.PropertiesFileMerger;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * What the start does before and while Spring starts: the merged configuration, the created
 * database, and the default project made on an empty database and kept on a restart.
 */
public class ManagerApplicationTest {

    /**
     * Made empty on purpose: it exists but holds no tables, unlike the database that the creator
     * test drops and leaves missing.
     */
    private static final String EMPTY_DATABASE = "manager_empty_test";

    /**
     * JUnit makes a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Each statement gets its own connection; tests pass the postgres database, since PostgreSQL
     * cannot drop the database a session is connected to.
     */
    private static void execute(String database, String sql) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
             Statement statement = con.createStatement()) {
            statement.execute(sql);
        }
    }

    @Test
    public void defaultsAreMergedIntoTheConfiguration() throws Exception {
        File defaults = temp.newFile("defaults.properties");
        // The blank line and the comment line check that merging keeps the file's layout and not
        // only its keys.
        Files.write(defaults.toPath(), Arrays.asList("server.port=8090", "", "# the upload folder", "reports-upload-dir-path=uploads"));
        File config = new File(temp.getRoot(), "application.properties");

        // With no config file yet, the merge writes one that matches the defaults line for line
        // and reports a change.
        assertTrue(PropertiesFileMerger.mergeFiles(defaults.getPath(), config.getPath()));
        assertEquals(Files.readAllLines(defaults.toPath()), Files.readAllLines(config.toPath()));

        // The config now sets only server.port, and to a different value than the defaults.
        Files.write(config.toPath(), Arrays.asList("server.port=9000"));
        assertTrue(PropertiesFileMerger.mergeFiles(defaults.getPath(), config.getPath()));
        List<String> merged = Files.readAllLines(config.toPath());
        // The existing value 9000 is kept; only keys that are missing get added.
        assertEquals("server.port=9000", merged.get(0));
        // The added keys come after a header line, and the comment above a missing key moves with
        // it.
        assertTrue(merged.get(2).startsWith("##### Added properties on "));
        assertEquals(Arrays.asList("# the upload folder", "reports-upload-dir-path=uploads"), merged.subList(3, 5));
        // A third merge finds no key missing and returns false.
        assertEquals(false, PropertiesFileMerger.mergeFiles(defaults.getPath(), config.getPath()));
    }

    @Test
    public void missingDatabaseIsCreatedAtTheLatestVersion() throws Exception {
        // Dropped first so the creator meets a missing database.
        execute("postgres", "drop database if exists manager_created_test");
        File config = temp.newFile("application.properties");
        Files.write(config.toPath(), Arrays.asList("spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/manager_created_test",
                "spring.datasource.username=postgres", "spring.datasource.password="));

        new DatabaseCreator().createDatabaseIfNotExists(config.getPath());
        // A second call on the now existing database must neither fail nor migrate again.
        new DatabaseCreator().createDatabaseIfNotExists(config.getPath());
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/manager_created_test", "postgres", "")) {
            JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource(con, true));
            // Exactly one migration row with the expected version shows that the repeated call
            // added nothing.
            assertEquals(Arrays.asList("1206_01"), jdbc.queryForList("select version from project_tables_migrated", String.class));
        }
    }

    @Test
    public void defaultProjectOnAnEmptyDatabaseAndAfterARestart() throws Exception {
        // Drop and create give a database that exists but has no tables.
        execute("postgres", "drop database if exists " + EMPTY_DATABASE);
        execute("postgres", "create database " + EMPTY_DATABASE);
        // The folder is not made here; the start must create it.
        File uploads = new File(temp.getRoot(), "uploads");
        // Two starts on the same database: the second must keep the default project, not add
        // another.
        for (int start = 0; start < 2; start++) {
            try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ManagerApplication.class)
                    .run("--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + EMPTY_DATABASE, "--server.port=0",
                            "--reports-upload-dir-path=" + uploads, "--manager.security.policy=none")) {
                assertTrue(uploads.isDirectory());
                JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
                // One name in the list means exactly one project row on each start.
                assertEquals(Arrays.asList("default"), jdbc.queryForList("select name from projects", String.class));
                Long id = jdbc.queryForObject("select project_id from projects", Long.class);
                // The per-project tests table is named with the project id and starts empty.
                assertEquals(0, jdbc.queryForObject("select count(*) from tests_" + id, Integer.class).intValue());
                assertTrue(jdbc.queryForObject("select count(*) from mkeys where project_id = ?", Integer.class, id) > 0);
                // Exactly one test view, so the restart does not add a second.
                assertEquals(1, jdbc.queryForObject("select count(*) from test_views where project_id = ?", Integer.class, id).intValue());
            }
        }
    }
}
