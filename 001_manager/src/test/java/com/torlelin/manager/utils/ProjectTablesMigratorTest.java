/*
 * Builds a database in the pre-versioned layout over plain JDBC, starts the whole application
 * against it and checks what the start-up migration left behind. Expected results include the
 * table tests_7 with three-digit key columns, normalized statuses with codes, attachment columns,
 * per-key value counts, mkeys without project_name, an attachment sequence past the existing ids,
 * and the recorded latest version. The database is dropped and created from the "postgres"
 * database first, because a database cannot be dropped while connected to it. The migration runs
 * after start-up, so the test polls for the key999 index and waits a further second before
 * reading.
 */
package com.torlelin.manager.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.ManagerApplication;
import com.torlelin.manager.ServerTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A database of the pre-versioned layout upgraded by the start: no control table, a project whose
 * test table is named after it with two-digit key columns and without the later columns, and keys
 * that still carry the project's name.
 */
public class ProjectTablesMigratorTest {

    /**
     * A fixed name, dropped and recreated on every run, so leftovers from an earlier run cannot
     * reach the checks.
     */
    private static final String DATABASE = "manager_upgrade_test";

    /**
     * Opens a new connection as postgres with an empty password and runs the statements in order.
     * The first failure throws and ends the test.
     */
    private static void execute(String database, String... statements) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
             Statement statement = con.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    @Test
    public void preVersionedDatabaseIsUpgradedAtStart() throws Exception {
        execute("postgres", "drop database if exists " + DATABASE, "create database " + DATABASE);
        // rangeClosed(0, 98) gives 99 columns, key00 to key98.
        String keyColumns = IntStream.rangeClosed(0, 98).mapToObj(i -> String.format(", key%02d varchar(255)", i))
                .collect(Collectors.joining());
        // The mkeys rows give four values for five columns, leaving project_id null. The later
        // lookup by project_id 7 therefore relies on the migration filling it from project_name.
        execute(DATABASE,
                "create sequence hibernate_sequence start 100",
                "create table projects (project_id bigint primary key, name varchar(255) unique)",
                "insert into projects values (7, 'my project')",
                "create table mkeys (key_id bigint primary key, name varchar(255), number int, project_name varchar(255), project_id bigint)",
                "create index project_index on mkeys(project_name)",
                "insert into mkeys values (1, 'device.os', 0, 'my project'), (2, 'build', 1, 'my project')",
                "create table tests_my_project (test_id bigserial primary key, name varchar(255), start_time timestamp,"
                        + " duration bigint, status varchar(32), success boolean" + keyColumns + ")",
                "create index tests_my_project_key00 on tests_my_project(key00)",
                "insert into tests_my_project(name, status, success, key00, key01) values"
                        + " ('a', 'pass', true, 'iOS', '1'), ('b', 'FAILED', false, 'Android', null), ('c', 'skip', false, 'iOS', null)",
                "insert into tests_my_project(test_id, name, status, success) values (50000, 'd', 'fail', false)",
                "create table attachments (attachment_id bigint primary key, file_path varchar(255))",
                "insert into attachments values (5, 'old.txt')");

        // Port 0 takes any free port. The upload folder and the "none" policy match the other
        // server tests.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ManagerApplication.class)
                .run("--spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "--server.port=0",
                        "--reports-upload-dir-path=" + ServerTestBase.UPLOAD_FOLDER, "--manager.security.policy=none")) {
            JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
            // Waits up to 120 times at 500 ms, one minute in all.
            for (int i = 0; i < 120 && jdbc.queryForObject(
                    "select count(*) from pg_indexes where indexname = 'tests_7_key999'", Integer.class) == 0; i++) {
                Thread.sleep(500);
            }
            Thread.sleep(1000);

            List<Map<String, Object>> tests = jdbc.queryForList(
                    "select name, status, status_code, attachment_count, has_attachment, attachments_size, key000, key001, key999"
                            + " from tests_7 order by name");
            // Ordered by name a to d: 'pass' becomes Passed (0), 'FAILED' and 'fail' become Failed
            // (1), and 'skip' becomes Incomplete (2).
            assertEquals(Arrays.asList("Passed", "Failed", "Incomplete", "Failed"), tests.stream().map(t -> t.get("status")).collect(Collectors.toList()));
            assertEquals(Arrays.asList(0, 1, 2, 1), tests.stream().map(t -> t.get("status_code")).collect(Collectors.toList()));
            assertEquals(0, tests.get(0).get("attachment_count"));
            assertEquals("N", tests.get(0).get("has_attachment"));
            assertEquals("iOS", tests.get(0).get("key000"));
            assertEquals("1", tests.get(0).get("key001"));
            assertTrue(tests.get(0).containsKey("key999") && tests.get(0).containsKey("attachments_size"));
            // The old index on key00 is carried over as exactly one index on key000.
            assertEquals(1, jdbc.queryForObject("select count(*) from pg_indexes where tablename = 'tests_7' and indexdef like '%(key000)'",
                    Integer.class).intValue());

            Map<String, Object> os = jdbc.queryForMap("select value_count, is_protected from mkeys where name = 'device.os' and project_id = 7");
            // device.os counts 3 because key00 was set in three rows (iOS, Android, iOS). build
            // counts 1 because only one key01 is not null.
            assertEquals(3, os.get("value_count"));
            assertEquals(true, os.get("is_protected"));
            assertEquals(1, jdbc.queryForObject("select value_count from mkeys where name = 'build'", Integer.class).intValue());
            assertFalse(jdbc.queryForList("select column_name from information_schema.columns where table_name = 'mkeys'", String.class)
                    .contains("project_name"));
            // The largest attachment id was 5, so the sequence continues at 6.
            assertEquals(6, jdbc.queryForObject("select nextval('attachments_id_seq')", Integer.class).intValue());
            // Exactly one row, holding the latest version.
            assertEquals(Arrays.asList(ProjectTablesMigrator.LATEST_VERSION),
                    jdbc.queryForList("select version from project_tables_migrated", String.class));
        }
    }
}
