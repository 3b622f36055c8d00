/*
 * Runs one-off, long database migration steps on Spring's async executor so the caller is not
 * blocked. Each step either walks every project from ProjectRepository or works on a shared table,
 * issues SQL through ProjectTablesMigrator.executeDDL, JdbcTemplate or a raw DataSource
 * connection, and logs elapsed time. Only the attachment-count and device-log steps finish by
 * recording their version through ProjectTablesMigrator.updateDBVersion; the index step records
 * none.
 */
package com.torlelin.manager.utils;

import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.repository.interfaces.ProjectRepository;
import com.torlelin.manager.service.interfaces.KeyService;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Runs migrations of project tables asynchronously.
 */
@Component
public class ProjectTablesMigratorAsync {

    private Logger logger = LoggerFactory.getLogger(ProjectTablesMigratorAsync.class);

    @Autowired
    private ProjectRepository projectRepository;

    @Autowired
    private KeyService keyService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ProjectTablesMigrator projectTablesMigrator;

    @Autowired
    private DataSource dataSource;

    /**
     * Creates indexes for the key columns above the old maximum key index in each project table.
     */
    @Async
    public void createIndexes_1212_01() {
        logger.info("createIndexes_1212_01() - begin");
        long start = System.currentTimeMillis();
        int count = 0;
        for (Project project : projectRepository.findAll()) {
            String tableName = project.getTableName();
            // Covers key columns from OLD_MAX_KEY_INDEX + 1 up to getMaxKeyIndex() inclusive; if
            // the old maximum were 16 and the current one 19, each table gets three statements,
            // for key017, key018 and key019.
            for (int index = ProjectTablesMigrator.OLD_MAX_KEY_INDEX + 1; index <= keyService.getMaxKeyIndex(); index++) {
                // %1$s and %2$03d reuse the table name and index, so table t with index 17 gives
                // "create index concurrently if not exists t_key017 on t(key017)"; "if not exists"
                // lets a rerun skip indexes already built.
                String sql = String.format("create index concurrently if not exists %s_key%03d on %1$s(key%2$03d) ", tableName, index);
                projectTablesMigrator.executeDDL(sql);
                // Counts statements issued, not indexes actually created, since existing indexes
                // are skipped by the database.
                count++;
            }
        }
        long end = System.currentTimeMillis();
        logger.info("createIndexes_1212_01() - end: {}ms, CREATE statements = {}", (end - start), count);
    }

    /**
     * Anonymous PL/pgSQL block, filled per project with its id in every %1$d: it counts each
     * test's attachments whose type is not 5, and rewrites attachment_count and has_attachment
     * ('Y' or 'N') in tests_<id> only for rows whose stored count differs.
     */
    private static final String FIX_ATTACHEMT_COUNTS_PL =
            "do $$\n" +
            "declare\n" +
            "r record;\n" +
            "begin\n" +
            "for r in\n" +
            "with ac as (\n" +
            "select ta.test_id,\n" +
            "count(*) count_,\n" +
            "sum(case when type <> 5 then 1 else 0 end) visible_count\n" +
            "from test_attachments ta\n" +
            "join attachments a\n" +
            "on a.test_attachments_id = ta.test_attachments_id\n" +
            "where ta.project_id = %1$d\n" +
            "group by ta.test_id\n" +
            ")\n" +
            "select ac.test_id, ac.count_, ac.visible_count, t.attachment_count, t.has_attachment\n" +
            "from ac\n" +
            "join tests_%1$d t\n" +
            "on t.test_id = ac.test_id\n" +
            "where t.attachment_count <> ac.visible_count\n" +
            "loop\n" +
            "update tests_%1$d\n" +
            "set attachment_count = r.visible_count,\n" +
            "has_attachment = case when r.visible_count = 0 then 'N' else 'Y' end\n" +
            "where test_id = r.test_id;\n" +
            "end loop;\n" +
            "end$$";

    /**
     * Recalculates the visible attachment counts of the tests in each project table.
     */
    @Async
    public void fixAttachmentsCounts_1202_02() throws SQLException {
        logger.info("fixAttachmentsCounts_1202_02() - begin");
        for (Project project : projectRepository.findAll()) {
            String tableName = project.getTableName();
            // Skips a project whose table is missing, with a warning, so the remaining projects
            // are still fixed.
            if (!projectTablesMigrator.tableExists(tableName)) {
                logger.warn("Table \"{}\" not found.", tableName);
                continue;
            }
            String sql = String.format(FIX_ATTACHEMT_COUNTS_PL, project.getId());
            long start = System.currentTimeMillis();
            // A failure here propagates out of the loop, so updateDBVersion below is not reached.
            jdbcTemplate.execute(sql);
            long end = System.currentTimeMillis();
            logger.info("Project \"{}\" ({}) attachment counts fixed, elapsed = {}ms", project.getName(), project.getId(), (end - start));
        }
        projectTablesMigrator.updateDBVersion("1202_02");
        logger.info("fixAttachmentsCounts_1202_02() - end");
    }

    @Async
    public void deleteDeviceLogs_1206_00() {
        logger.info("deleteDeviceLogs_1206_00() - begin");
        long start = System.currentTimeMillis();
        // One statement deletes device-log rows for all projects; the returned value is the number
        // of rows removed.
        int count = jdbcTemplate.update("delete from test_data_items where channel = 'DEVICE_LOG'");
        long end = System.currentTimeMillis();
        logger.info("{} device logs deleted, took {}ms", count, (end - start));
        try (Connection con = dataSource.getConnection();
             Statement stm = con.createStatement()) {
            start = System.currentTimeMillis();
            // VERBOSE output arrives as SQL warnings on the statement, which the loop follows
            // through getNextWarning to log each message.
            stm.execute("vacuum verbose test_data_items");
            for (SQLWarning warning = stm.getWarnings(); warning != null; warning = warning.getNextWarning()) {
                logger.info("vacuum(): {}", warning.getMessage());
            }
            end = System.currentTimeMillis();
            logger.info("vacuum took {}ms.", (end - start));
        } catch (SQLException ex) {
            logger.error("", ex);
        }
        projectTablesMigrator.updateDBVersion("1206_00");
        logger.info("deleteDeviceLogs_1206_00() - end");
    }

}
