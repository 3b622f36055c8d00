/*
 * Uploads three equal logs across two tests, lowers project 1's maximum to 1 MB, then polls until
 * the scheduled clean-up has removed the two oldest rows and their files. The static block sets
 * the cron property when the class loads, ahead of the Spring context, so the clean-up runs every
 * second. The JDBC template reads the attachment, test and project tables directly to check the
 * counters the clean-up must keep in step.
 */
package com.torlelin.manager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.ServerTestBase;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The attachment clean-up, scheduled here every second: a project over its maximum loses its
 * oldest attachments until it is under it.
 */
public class AttachmentCleanUpTest extends ServerTestBase {

    /**
     * 600 KiB each: three uploads total 1800 KiB, over the 1024 KiB limit. Dropping the oldest
     * leaves 1200 KiB, still over, so the second goes too, leaving 600 KiB.
     */
    private static final int SIZE = 600 * 1024;

    static {
        // Six fields, the first for seconds, so every field "*" fires once a second.
        System.setProperty("test.cleanup.cron", "* * * * * *");
    }

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private Map<String, Object> test(long id) {
        // tests_1 is the test table of project 1, whose limit is lowered below.
        return jdbcTemplate.queryForMap("select attachment_count, attachments_size from tests_1 where test_id = ?", id);
    }

    @Test
    public void oldestAttachmentsGoUntilTheProjectIsUnderItsMaximum() throws Exception {
        long older = createTest(Collections.singletonMap("name", "older"));
        long newer = createTest(Collections.singletonMap("name", "newer"));
        ok(upload("/api/tests/file/" + older + "/log", "first.log", new byte[SIZE]));
        ok(upload("/api/tests/file/" + older + "/log", "second.log", new byte[SIZE]));
        ok(upload("/api/tests/file/" + newer + "/log", "third.log", new byte[SIZE]));
        // Ordered by id, the paths come back in upload order: first.log, second.log, third.log.
        List<String> paths = jdbcTemplate.queryForList("select file_path from attachments order by attachment_id", String.class);
        assertEquals(3L * SIZE, (long) jdbcTemplate.queryForObject("select attachments_current_total_size from projects where project_id = 1", Long.class));

        jdbcTemplate.update("update projects set attachments_max_allowed_size_mb = 1 where project_id = 1");
        // Polls up to 100 times at 100 ms until a single attachment row is left.
        for (int i = 0; i < 100 && jdbcTemplate.queryForObject("select count(*) from attachments", Integer.class) > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(paths.subList(2, 3), jdbcTemplate.queryForList("select file_path from attachments", String.class));
        assertEquals((long) SIZE, (long) jdbcTemplate.queryForObject("select attachments_current_total_size from projects where project_id = 1", Long.class));
        assertEquals(0, test(older).get("attachment_count"));
        assertEquals(0L, test(older).get("attachments_size"));
        assertEquals(1, test(newer).get("attachment_count"));
        assertEquals((long) SIZE, test(newer).get("attachments_size"));
        // File removal is waited for on its own, up to 50 times at 100 ms, before all three files
        // are checked.
        for (int i = 0; i < 50 && new File(UPLOAD_FOLDER + paths.get(1)).exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(new File(UPLOAD_FOLDER + paths.get(0)).exists());
        assertFalse(new File(UPLOAD_FOLDER + paths.get(1)).exists());
        assertTrue(new File(UPLOAD_FOLDER + paths.get(2)).exists());
    }
}
