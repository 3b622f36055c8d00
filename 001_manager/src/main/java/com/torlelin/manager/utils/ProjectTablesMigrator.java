/*
 * Migrates the database schema at startup, moving each project's test table to the name tests_<id>
 * and bringing the shared tables up to a series of versions. migrate() opens a JDBC connection and
 * keeps it in a field, which every metadata helper reads, so nothing else may run before it. When
 * the control table is missing, the legacy tables are renamed, project_id is filled in, and the
 * control table is created. Then each migrateToVersion step runs in a fixed order and skips itself
 * when the stored version string sorts at or after its own. Some steps pass their work to
 * projectTablesMigratorAsync, and index creation is started at the end only if the three-digit key
 * restructure ran.
 */
package com.torlelin.manager.utils;

import com.torlelin.manager.entities.server.Key;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.repository.interfaces.KeyRepository;
import com.torlelin.manager.repository.interfaces.ProjectRepository;
import com.torlelin.manager.service.interfaces.KeyService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Spring bean whose only state is the connection and the createIndexesAfterMigration flag, both
 * set during one migrate() run.
 */
@Component
public class ProjectTablesMigrator {
    private static Logger log = LoggerFactory.getLogger(ProjectTablesMigrator.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ProjectRepository projectRepository;

    @Autowired
    private KeyRepository keyRepository;

    @Autowired
    private KeyService keyService;

    @Autowired
    private ProjectTablesMigratorAsync projectTablesMigratorAsync;

    /**
     * Stays null until migrate() sets it, so calling any metadata helper before migrate() throws
     * NullPointerException.
     */
    private Connection connection;

    public static final String CONTROL_TABLE = "project_tables_migrated";
    /**
     * The table holds at most one row with the last version reached; whether the table exists at
     * all decides if the legacy rename and backfill run.
     */
    public static final String CREATE_CONTROL_TABLE = "create table " + CONTROL_TABLE+"(version varchar)";

    /**
     * Uses JDBC metadata with null catalog and schema and only the TABLE type, returning true if
     * at least one row matches; the name is a JDBC pattern, where '_' and '%' act as wildcards.
     */
    public boolean tableExists(String tableName) throws SQLException {
        try(
            ResultSet rst = connection.getMetaData()
                .getTables(null, null, tableName, new String[]{"TABLE"});
        ) {

            return rst.next();
        }
    }

    /**
     * Same metadata approach as tableExists, at column level; the first matching row is enough.
     */
    private boolean columnExists(String tableName, String columnName) throws SQLException{
        try(ResultSet rst = connection.getMetaData()
            .getColumns(null, null, tableName, columnName)) {
            return rst.next();
        }
    }
    /**
     * Returns every column name matching the pattern, in the order the driver reports them; in the
     * legacy layout "key%" yields key00 through key98.
     */
    private List<String> getColumNames(String tableName, String columnNamePattern) throws SQLException{
        List<String> result = new ArrayList<>();
        try(ResultSet rst = connection
            .getMetaData()
            .getColumns(null, null, tableName, columnNamePattern)) {
            while (rst.next()) {
                result.add(rst.getString("COLUMN_NAME"));
            }
        }
        return result;
    }



    /**
     * Compares a lower-cased product name by substring, so any product name containing "postgres"
     * counts.
     */
    private boolean isPostgres() throws SQLException {
        return connection.getMetaData().getDatabaseProductName().toLowerCase().contains("postgres");
    }

    private boolean isH2() throws SQLException {
        return connection.getMetaData().getDatabaseProductName().toLowerCase().contains("h2");
    }

    /**
     * getIndexInfo with unique=false lists every index, and returns one row per indexed column, so
     * a multi-column index shows up several times; the contains check keeps each name once, in the
     * order first seen.
     */
    private List<String> getIndexList(String tableName) throws SQLException {
        List<String> result = new ArrayList<>();
        try(ResultSet rst = connection.getMetaData().getIndexInfo(null, null, tableName, false, false)) {
            while (rst.next()) {
                String indexName = rst.getString( "INDEX_NAME");
                if (!result.contains(indexName)) {
                    result.add(indexName);
                }
            }
        }
        return result;
    }

    /**
     * Trims, turns each space into an underscore and lower-cases, so " My Proj" becomes "my_proj";
     * callers must not pass null.
     */
    protected String normalizeProjectName(String projectName) {
        return StringUtils.lowerCase(projectName.trim().replaceAll(" ", "_"));
    }

    /**
     * Rebuilds the legacy table name: null gives "tests", otherwise "tests_" plus the normalized
     * name, with backslash, slash, star and question mark turned into underscores. For "Web-App"
     * the result is tests_web-app, which contains '-' and is therefore wrapped in double quotes
     * for use in SQL.
     */
    protected String getLegacyProjectTableName(String projectName) {
        if (projectName == null) {
            return "tests";
        }

        projectName = normalizeProjectName(projectName);

        String result = "tests_"+projectName;

        for (char c: "\\/*?".toCharArray()) {
            result = result.replace(c, '_');
        }

        // Java's \w covers only ASCII letters, digits and underscore, so any other character leads
        // to the quoted form.
        if (!result.matches("\\w*")) {
            result = "\"" + result + "\"";
        }

        return result;
    }
    /**
     * Handles three cases for each project: neither the legacy nor the new table exists, so the
     * project and its dependent rows are deleted; the new table already exists, so it is skipped;
     * otherwise the legacy table is renamed to tests_<id> and its indexes are renamed to match.
     */
    protected void renameObjects() throws SQLException{
        for (Project project : projectRepository.findAll()) {
            String legacyTableName = getLegacyProjectTableName(project.getName());
            // Metadata lookups need the raw name, while the ALTER statement below needs the quoted
            // form, so both are kept.
            String unquotedLegacyTableName = legacyTableName;
            if (unquotedLegacyTableName.matches("^\".*\"$")) {
                unquotedLegacyTableName = unquotedLegacyTableName.substring(1, unquotedLegacyTableName.length()-1);
            }
            String newTableName = String.format("tests_%d", project.getId());


            if (!tableExists(unquotedLegacyTableName)
                    && !tableExists(newTableName)) {
                // The table associated to the project does not exist: delete the project and its related records
                log.warn(String.format("%s (%d): Project's table not found, deleting project.", project.getName(), project.getId()));
                // Children go before the rows their subqueries read from, for example attachments
                // before test_attachments and everything keyed by stream before mkeys. If a parent
                // were deleted first, the subqueries would match nothing and the child rows would
                // stay.
                jdbcTemplate.update("delete from attachments where test_attachments_id in (select test_attachments_id from test_attachments where project_name = ?)", project.getName());
                jdbcTemplate.update("delete from test_attachments where project_name = ?", project.getName());
                jdbcTemplate.update("delete from stream_keys_mapping where stream_id in (select stream_id from streams where project_name = ?)", project.getName());
                jdbcTemplate.update("delete from report where stream_id in (select stream_id from streams where project_name = ?)", project.getName());
                jdbcTemplate.update("delete from filter_condition_values where filter_condition_filter_condition_id in (select filter_condition_id from filter_condition fc join streams s on s.stream_id = fc.stream_id and s.project_name = ?)", project.getName());
                jdbcTemplate.update("delete from filter_condition where stream_id in (select stream_id from streams where project_name = ?)", project.getName());
                jdbcTemplate.update("delete from mkeys where project_name = ?", project.getName());
                projectRepository.delete(project);
                continue;
            }

            // Makes a rerun after a partial run skip projects whose table was already renamed.
            if (tableExists(newTableName)) {
                log.warn(String.format("Table %s already exists.", newTableName));
                continue;
            }
            String renameTableSql = String.format("alter table %s rename to %s", legacyTableName, newTableName);
            log.debug(renameTableSql);
            // A failed rename is logged and the project is skipped, because its indexes would
            // still belong to the legacy name.
            boolean renameSucceded = false;
            try {
                jdbcTemplate.execute(renameTableSql);
                renameSucceded = true;
            } catch (DataAccessException e) {
                log.error("", e);
            }

            if (!renameSucceded) {
                continue;
            }
            // Indexes are read under the new name, because the table was renamed just above.
            List<String> indexNames = getIndexList(newTableName);

            String normalizedProjetName = normalizeProjectName(project.getName());

            for (String indexName : indexNames) {
                // Only the legacy table name inside the index name is replaced. With project
                // "my proj" and id 5, index tests_my_proj_key01 becomes tests_5_key01.
                // Indexes that do not contain the name are skipped.
                String newIndexName = indexName.replace("tests_" + normalizedProjetName, newTableName);
                if (newIndexName.equals(indexName)) {
                    log.error(String.format("New index name %s on table %s is the same!", newIndexName, legacyTableName));
                    continue;
                }
                // The old index name is quoted because it can contain the same non-word characters
                // as the legacy table name.
                String renameIndexSql = String.format("alter index \"%s\" rename to %s", indexName, newIndexName);
                log.debug(renameIndexSql);
                try {
                    jdbcTemplate.execute(renameIndexSql);
                } catch (DataAccessException e) {
                    log.error("", e);
                }
            }

        }
    }

    /**
     * Copies each project's id into project_id of mkeys, streams and test_attachments by matching
     * project_name. Only rows whose project_id is null are touched, so a repeated run leaves rows
     * already set as they are. A failure in one table is logged and the loop moves on.
     */
    protected void updateProjectId() throws SQLException{

        String[] tableNames = {"mkeys", "streams", "test_attachments"};

        for (Project project : projectRepository.findAll()) {
            for (String tableName: tableNames) {
                String updateSql = String.format("update %s set project_id = ? where project_id is null and project_name = ?", tableName);
                log.debug(updateSql);
                try {
                    int affected = jdbcTemplate.update(updateSql, project.getId(), project.getName());
                    log.info(String.format("Update project_id in %s: %d affected", tableName, affected));
                } catch (DataAccessException e) {
                    log.error("", e);
                }

            }
        }

        // Check orphan records

        for (String tableName : tableNames) {
            // Counts rows that matched no project name and only warns about them, so later steps
            // that filter on project_id will not see those rows.
            if (tableExists(tableName)) {
                String countSql = String.format("select count(*) from %s where project_id is null ", tableName);
                log.debug(countSql);
                Number count = jdbcTemplate.queryForObject(countSql, Number.class);
                if (count.intValue() > 0) {
                    log.warn(String.format("Orphan records in %s: %d", tableName, count.intValue()));
                }

            }
        }
    }

    /**
     * Reads the single version row; an empty table gives "", which every non-empty version string
     * sorts after, so every step runs. More than one row raises
     * IncorrectResultSizeDataAccessException, which is not caught here.
     */
    protected String getDBVersion() {
        String result = "";
        try {
            result = jdbcTemplate.queryForObject("select version from "+CONTROL_TABLE, String.class);
        } catch (EmptyResultDataAccessException e) {
            // ignore
        }
        return result;
    }

    /**
     * Synchronized so that the check and the write happen as one unit for callers on this
     * instance. With "1206_01" stored, a call with "1202_02" compares below it and returns without
     * writing. The update runs first; when no row exists yet it affects 0 rows and the insert
     * creates the row.
     */
    protected synchronized void updateDBVersion(String version) {
        // Steps that end in the background must not move the version back below a later step.
        if (version.compareTo(getDBVersion()) <= 0) {
            log.info(String.format("Version \"%s\" already passed: %s", version, getDBVersion()));
            return;
        }
        int affected = jdbcTemplate.update("update "+ CONTROL_TABLE+" set version = ?", version);
        if (affected == 0) {
            affected = jdbcTemplate.update("insert into "+ CONTROL_TABLE+"(version) values (?)", version);
        }
        log.info(String.format("Update to version \"%s\": %d", version, affected));
    }

    protected static final String VERSION_0200 = "0200";

    /**
     * Builds a PostgreSQL ALTER that adds only the missing columns, such as "alter table tests_5
     * add status_code int, add create_time timestamp"; it returns an empty string when both
     * columns already exist.
     */
    protected String alterTestsTable0200PG(String tableName) throws SQLException{
        StringBuilder sb = new StringBuilder();
        if (!columnExists(tableName, "status_code")) {
            sb.append("add status_code int");
        }
        if (!columnExists(tableName, "create_time")) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("add create_time timestamp");
        }
        if (sb.length() == 0) {
            return "";
        }

        return sb.insert(0, "alter table " + tableName+" ").toString();
    }


    /**
     * The H2 form puts the missing columns in one parenthesized add list, for example "alter table
     * tests_5 add (status_code int, create_time timestamp)".
     */
    protected String alterTestsTable0200H2(String tableName) throws SQLException{
        StringBuilder sb = new StringBuilder();
        if (!columnExists(tableName, "status_code")) {
            sb.append("status_code int");
        }
        if (!columnExists(tableName, "create_time")) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("create_time timestamp");
        }
        if (sb.length() == 0) {
            return "";
        }

        return sb.insert(0, "alter table " + tableName+" add (").append(')').toString();
    }

    /**
     * Any database other than PostgreSQL or H2 throws IllegalStateException, which ends migrate()
     * before any later step runs.
     */
    protected void alterTestsTable0200(String tableName) throws SQLException{
        String alterStatement = null;
        if (isPostgres()) {
            alterStatement = alterTestsTable0200PG(tableName);
        } else if (isH2()) {
            alterStatement = alterTestsTable0200H2(tableName);
        } else {
            throw new IllegalStateException("Unknown DB type.");
        }
        jdbcTemplate.execute(alterStatement);
    }

    /**
     * Adds the status_code and create_time columns and fills status_code from the test status.
     * @throws SQLException
     */
    protected void migrateToVersion0200() throws SQLException{
        // This comparison at the start of each step is what lets migrate() call every step on
        // every start.
        String currVersion = getDBVersion();
        if (VERSION_0200.compareTo(currVersion)<=0) {
            return;
        }
        log.info("migrateToVersion0200() - begin");
        for (Project project: projectRepository.findAll()) {
            // Expects the tests_<id> name produced by renameObjects; projects without that table
            // are skipped.
            String tableName = String.format("tests_%d", project.getId());
            if (!tableExists(tableName)) {
                log.warn(String.format("Table \"%s\" not found.", tableName));
                continue;
            }

            alterTestsTable0200(tableName);

            // The quoted aliases make the map keys exactly "min", "max" and "count". min(test_id)
            // is null only when the table has no rows.
            String countSQL = "select min(test_id) \"min\", max(test_id) \"max\", count(*) \"count\" from "+tableName;
            Map<String, Object> countValues = jdbcTemplate.queryForMap(countSQL);
            Long minId = (Long)countValues.get("min");
            Long lastId = (Long)countValues.get("max");
            if (minId == null) {
                log.info(String.format("Table \"%s\" has no records.", tableName));
                continue;
            }
            int count = ((Number)countValues.get("count")).intValue();
            int updatedCount = 0;
            int affected = -1;
            // Both CASE expressions read the row's values as they were before the update, so
            // status is tested before it is rewritten. For success false and status "failure",
            // upper gives "FAILURE", which matches FAIL%, giving status_code 1 and status
            // 'Failed'; any other non-success row gets 2 and 'Incomplete'.
            String updateSQL = "update " + tableName+" set "
                    +"\nstatus_code =" + "\ncase"
                    +"\nwhen success then 0"
                    +"\nwhen upper(status) like 'FAIL%' then 1 else 2"
                    +"\nend,"
                    +"\nstatus =" + "\ncase"
                    +"\nwhen success then 'Passed'"
                    +"\nwhen upper(status) like 'FAIL%' then 'Failed' else 'Incomplete'"
                    +"\nend "
                    + "\nwhere test_id between ? and ?"
            ;
            while (minId <= lastId) {
                // Ranges are inclusive, so each batch covers 10001 ids. For example, minId 5
                // updates 5..10005 and the next batch starts at 10006. The loop ends past the
                // highest id, so ranges with no rows in a gap of ids are passed over.
                long maxId = minId + 10000;

                affected = jdbcTemplate.update(updateSQL, minId, maxId);
                updatedCount += affected;
                log.info(String.format("Table \"%s\": %d records updated of %d", tableName, updatedCount, count));
                minId = maxId+1;
            }
        }
        // Recorded only after every project is processed, so an exception midway makes the whole
        // step run again on the next start.
        updateDBVersion(VERSION_0200);
        log.info("migrateToVersion0200() - end");
    }

    protected static final String VERSION_1200 = "1200";
    /**
     * Both columns have defaults and are declared not null, so existing rows start at 0 and 'N'
     * before the counts are filled in.
     */
    protected static final String ALTER_TEST_TABLE_1200_SQL =
            "alter table %s"
                + "\nadd column attachment_count int default 0 not null,"
                + "\nadd column has_attachment char(1) default 'N' not null"
            ;

    /**
     * Counts attachments by project_id and test_id, so it relies on updateProjectId having filled
     * project_id in test_attachments.
     */
    protected static final String UPDATE_ATTACHMENT_COUNT_SQL =
            "update %s t set attachment_count ="
                + "\n(select count(*) from test_attachments ta"
                + "\nwhere ta.project_id = %d"
                + "\nand ta.test_id = t.test_id)"
            ;
    protected static final String UPDATE_HAS_ATTACHMENT_SQL =
            "update %s t"
                + "\nset has_attachment = 'Y'"
                + "\nwhere attachment_count > 0"
            ;

    /**
     * Adds the attachment counters to each test table.
     * @throws SQLException
     */
    private void migrateToVersion1200() throws SQLException{
        String currVersion = getDBVersion();
        if (VERSION_1200.compareTo(currVersion)<=0) {
            return;
        }
        log.info("migrateToVersion1200() - begin");

        for (Project project: projectRepository.findAll()) {
            String tableName = String.format("tests_%d", project.getId());
            if (!tableExists(tableName)) {
                log.warn(String.format("Table \"%s\" not found.", tableName));
                continue;
            }

            String sql = String.format(ALTER_TEST_TABLE_1200_SQL, tableName);
            // A failed ALTER is only logged, and the updates below still run, so a rerun
            // recomputes the counts on a table that already has the columns.
            if (executeDDL(sql)) {
                log.info(String.format("Table %s altered.", tableName));
            }
            sql = String.format(UPDATE_ATTACHMENT_COUNT_SQL, tableName, project.getId());
            // Has no where clause, so every row's attachment_count is rewritten, including those
            // with 0 attachments.
            int affected = jdbcTemplate.update(sql);
            log.info(String.format("Update attachment_count in %s: %d affected", tableName, affected));
            sql = String.format(UPDATE_HAS_ATTACHMENT_SQL, tableName, project.getId());
            affected = jdbcTemplate.update(sql);
            log.info(String.format("Update has_attachment in %s: %d affected", tableName, affected));
        }
        updateDBVersion(VERSION_1200);
        log.info("migrateToVersion1200() - end");
    }

    protected static final String VERSION_1201 = "1201";

    /**
     * Drops the report, filter and stream tables together with users. Dependent tables come first,
     * in the same order renameObjects uses for its deletes, so streams is dropped after the tables
     * whose rows point to it. Each failure is logged and the remaining drops still run.
     */
    private void migrateToVersion1201() throws SQLException{
        String currVersion = getDBVersion();
        if (VERSION_1201.compareTo(currVersion)<=0) {
            return;
        }

        long start = System.currentTimeMillis();
        log.info("migrateToVersion1201() - begin");

        String[] tableNames = {"report", "filter_condition_values", "filter_condition", "stream_keys_mapping", "streams", "users"};

        for (String tableName: tableNames) {
            try {
                jdbcTemplate.execute("drop table "+tableName);
                log.info(String.format("Table \"%s\" dropped.", tableName));
            } catch (Exception e) {
                log.error(String.format("Error dropping table \"%s\"", tableName), e);
            }
        }

        long end = System.currentTimeMillis();
        updateDBVersion(VERSION_1201);
        log.info("migrateToVersion1201() - end - time spent: " + (end-start)+"ms");
    }

    protected final static String VERSION_1201_02 = "1201_02";

    /**
     * Catches every exception and reports success as a boolean, so a step can go on when a
     * statement fails, for example when an object is already present or already gone.
     */
    public boolean executeDDL(String ddlStatement) {
        try {
            jdbcTemplate.execute(ddlStatement);
            log.info("Success DDL:\n"+ddlStatement);
            return true;
        } catch (Exception e) {
            log.error("Failed DDL:\n"+ddlStatement, e);
            return false;
        }
    }

    /**
     * Fills each key's value count, last usage and protected flag from the project's test table.
     * Keys are sorted by index, and one query counts the non-null values of every key column; for
     * indexes 0 and 3 it reads "select count(key00) as key00, count(key03) as key03 from <table>".
     * It uses two-digit column names, so it must run before migrateToVersion1202_01 renames them
     * to three digits.
     */
    private void updateProjectKeys_1201_02(Project project) {

        List<Key> keys = keyRepository.findByProject(project)
            .stream().sorted((k1, k2)->k1.getIndex().compareTo(k2.getIndex())).collect(Collectors.toList());
        if (keys.isEmpty()) {
            log.warn(String.format("Project ID:%d does not have any key.", project.getId()));
            return;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("select ");

        boolean first = true;

        for (Key key : keys) {
            String keyName = String.format("key%02d", key.getIndex());
            sb.append(first?"":"\n,").append(String.format("count(%s) as %1$s", keyName));
            first = false;
        }
        sb.append(" from ").append(project.getTableName());
        String sql = sb.toString();
        // Spring's queryForMap returns a map whose keys ignore case, so the lower-case key names
        // find the columns however the driver spells them.
        Map<String, Object> counts = jdbcTemplate.queryForMap(sql);
        for (Key key : keys) {
            String keyName = String.format("key%02d", key.getIndex());
            key.setValueCount(((Number) counts.get(keyName)).intValue());
        }
        for (Key key : keys) {
            sql = String.format("select max(create_time) from %s where key%02d is not null", project.getTableName(), key.getIndex());
            log.debug(sql);
            // max over no rows is null, so a key column that was never filled keeps its current
            // last usage.
            Timestamp lastUSage = jdbcTemplate.queryForObject(sql, Timestamp.class);
            if (lastUSage != null) {
                key.setLastUsage(new Date(lastUSage.getTime()));
            }
        }

        for (Key key : keys) {
            // The match ignores case, so a key named in any case still counts as one of
            // KeyService.PROTECTED_KEYS.
            key.setProtected(
                Arrays.stream(KeyService.PROTECTED_KEYS)
                    .anyMatch(k -> k.equalsIgnoreCase(key.getName()))
            );
            keyRepository.save(key);
        }

    }

    private void migrateToVersion1201_02() throws SQLException {
        String currVersion = getDBVersion();
        if (VERSION_1201_02.compareTo(currVersion) <= 0) {
            return;
        }
        log.info("migrateToVersion1201_02() - begin");
        // Both drops go through executeDDL so that an index or column already gone does not stop
        // the step.
        executeDDL("drop index project_index");
        executeDDL("alter table mkeys drop column project_name");

        // Removes keys whose number is above keyService.getMaxKeyIndex() before the per-project
        // pass, so those keys get no counts.
        int count = jdbcTemplate.update("delete from mkeys where number > " + keyService.getMaxKeyIndex());
        log.info(String.format("Deleted keys above index %d: %d", keyService.getMaxKeyIndex(), count));

        for (Project project : projectRepository.findAll()) {
            String tableName = String.format("tests_%d", project.getId());
            if (!tableExists(tableName)) {
                log.warn(String.format("Table \"%s\" not found.", tableName));
                continue;
            }
            // Errors are caught per project so that one failing table does not keep the others
            // from being updated or the version from being recorded.
            try {
                updateProjectKeys_1201_02(project);
            } catch (Exception e) {
                log.error(String.format("Error migrating project \"%s\" (%d):", project.getName(), project.getId()), e);
            }

        }

        updateDBVersion(VERSION_1201_02);
        log.info("migrateToVersion1201_02() - end");
    }

    protected final static String VERSION_1202_00 = "1202_00";
    private void migrateToVersion1202_00() {
        String currVersion = getDBVersion();
        if (VERSION_1202_00.compareTo(currVersion) <= 0) {
            return;
        }
        log.info("migrateToVersion1202_00() - begin");

        // Wraps each protected key in single quotes and joins them, so keys A and B give "'A',
        // 'B'" for the IN list.
        String keyNames = "'"+String.join("', '", KeyService.PROTECTED_KEYS)+"'";

        // "and not is_protected" leaves rows that are already flagged alone, so the logged count
        // holds only the rows that changed.
        String sql = String.format("update mkeys set is_protected = true where name in (%s) and not is_protected", keyNames);
        int count = jdbcTemplate.update(sql);
        log.info("mkeys records updated: "+count);
        updateDBVersion(VERSION_1202_00);
        log.info("migrateToVersion1202_00() - end");
    }

    protected final static String VERSION_1202_01 = "1202_01";
    /**
     * The legacy layout has key columns key00 to key98.
     */
    public static int OLD_MAX_KEY_INDEX = 98;
    /**
     * Set only by migrateToVersion1202_01 and read at the end of migrate().
     */
    private boolean createIndexesAfterMigration;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Converts one table to three-digit key columns inside one manual transaction, so the renames,
     * added columns and index renames are committed or rolled back together; the exception is
     * thrown again after rollback. It returns the number of statements executed, or 0 when the
     * table is skipped.
     */
    private int restructureTestTables_1202_01(Project project) throws Exception {
        int result = 0;

        String tableName = project.getTableName();
        List<String> tableColumnNames = getColumNames(tableName, "key%");

        // A legacy table has 99 key columns, so it passes this check; a table that already has 100
        // or more key columns is left unchanged.
        if (tableColumnNames.size() < 100) {
            TransactionStatus transactionStatus = transactionManager.getTransaction(new DefaultTransactionDefinition());
            try {
                for (int index = 0; index <= OLD_MAX_KEY_INDEX; ++index) {
                    // For index 7 this gives "alter table tests_5 rename column key07 to key007";
                    // %2$03d reuses the index argument.
                    String sql = String.format("alter table %s rename column key%02d to key%2$03d", tableName, index);
                    jdbcTemplate.execute(sql);
                    ++result;
                }
                StringBuilder sb = new StringBuilder(1024);

                sb.append("alter table ").append(tableName).append('\n');
                boolean first = true;

                // Collects every new column into one ALTER, so with a maximum index of 199 a
                // single statement adds key099 through key199.
                for (int index = OLD_MAX_KEY_INDEX + 1; index <= keyService.getMaxKeyIndex(); ++index) {
                    sb.append(first ? "" : ",\n").append(String.format("add column key%03d varchar(255)", index));
                    first = false;
                }
                jdbcTemplate.execute(sb.toString());
                ++result;

                for (int index = 0; index <= OLD_MAX_KEY_INDEX; ++index) {
                    // "if exists" lets tables that lack an index for a given key go on;
                    // tests_5_key07 becomes tests_5_key007, with %1$s reusing the table name.
                    String sql = String.format("alter index if exists %s_key%02d rename to %1$s_key%2$03d", tableName, index);
                    jdbcTemplate.execute(sql);
                    ++result;
                }

                transactionManager.commit(transactionStatus);

            } catch (Exception e) {
                transactionManager.rollback(transactionStatus);
                throw e;
            }

        }
        return result;
    }

    /**
     * Changes the structure of the test tables to three-digit key columns.
     * @throws SQLException
     */
    private void migrateToVersion1202_01() throws Exception {
        String currVersion = getDBVersion();
        if (VERSION_1202_01.compareTo(currVersion) <= 0) {
            return;
        }

        log.info("migrateToVersion1202_01() - begin");
        long start = System.currentTimeMillis();
        int count = 0;
        for (Project project: projectRepository.findAll()) {
            String tableName = project.getTableName();
            if (!tableExists(tableName)) {
                log.warn("Table \"{}\" not found.", tableName);
                continue;
            }
            // Any exception from a table leaves the version unwritten and ends migrate(), so the
            // step starts again next time, and the column-count check passes over the tables that
            // were already converted.
            count += restructureTestTables_1202_01(project);
        }
        updateDBVersion(VERSION_1202_01);
        long end = System.currentTimeMillis();
        log.info("migrateToVersion1202_01() - end: {}ms, ALTER statements = {}", end - start, count);
        // Index creation is handed off once migrate() has run the later steps, so it does not
        // wait for it, and its concurrent index builds do not deadlock with their ALTERs.
        createIndexesAfterMigration = true;
    }
    protected final static String VERSION_1202_02 = "1202_02";

    /**
     * Only starts the background work and writes no version here.
     */
    private void migrateToVersion1202_02() throws SQLException {
        String currVersion = getDBVersion();
        if (VERSION_1202_02.compareTo(currVersion) <= 0) {
            return;
        }
        projectTablesMigratorAsync.fixAttachmentsCounts_1202_02();
    }

    protected final static String VERSION_1203_00 = "1203_00";

    /**
     * Adds attachments_size to each test table; failures are logged by executeDDL and left out of
     * the count.
     */
    private void migrateToVersion1203_00() throws SQLException {
        String currVersion = getDBVersion();
        if (VERSION_1203_00.compareTo(currVersion) <= 0) {
            return;
        }

        log.info("migrateToVersion1203_00() - begin");
        long start = System.currentTimeMillis();
        int count = 0;
        for (Project project: projectRepository.findAll()) {
            String tableName = project.getTableName();
            if (!tableExists(tableName)) {
                log.warn("Table \"{}\" not found.", tableName);
                continue;
            }
            String sql = String.format("alter table %s add column attachments_size bigint", tableName);
            if (executeDDL(sql)) {
                ++count;
            }
        }
        updateDBVersion(VERSION_1203_00);
        long end = System.currentTimeMillis();
        log.info("migrateToVersion1203_00() - end: {}ms, ALTER statements = {}", end - start, count);
    }

    protected final static String VERSION_1203_01 = "1203_01";

    private void migrateToVersion1203_01() throws SQLException {
        String currVersion = getDBVersion();
        if (VERSION_1203_01.compareTo(currVersion) <= 0) {
            return;
        }

        // The max over an empty table comes back null, so the sequence keeps its default start; a
        // max of 41 gives "start with 42".
        Long count = jdbcTemplate.queryForObject("select max(attachment_id) from attachments", Long.class);
        String sql = "create sequence attachments_id_seq";
        // The sequence starts after the current max attachment_id when the table has rows.
        if (count != null && count > 0) {
            sql += " start with " + (count + 1);
        }
        // The column default is set only when the sequence was created; the ::regclass cast is
        // PostgreSQL syntax.
        if (executeDDL(sql)) {
            executeDDL("alter table attachments alter column attachment_id set default nextval('attachments_id_seq'::regclass)");
        }
        updateDBVersion(VERSION_1203_01);
        log.info("migrateToVersion1203_01() - end");
    }

    protected final static String VERSION_1206_00 = "1206_00";

    /**
     * Like migrateToVersion1202_02, it only starts background work and writes no version here.
     */
    private void migrateToVersion1206_00() throws SQLException {
        String currVersion = getDBVersion();
        if (VERSION_1206_00.compareTo(currVersion) <= 0) {
            return;
        }
        projectTablesMigratorAsync.deleteDeviceLogs_1206_00();
    }

    protected final static String VERSION_1206_01 = "1206_01";
    /**
     * Finds unique constraints on test_views whose names start with "uk"; queryForObject below
     * needs exactly one row.
     */
    private final static String GET_TEST_VIEWS_NAME_UNIQ_CONSTR_SQL =
        "select co.conname from pg_class cl join pg_constraint co on co.conrelid = cl.oid"
            + " where cl.relname = 'test_views' and cl.relkind = 'r'"
            + " and co.contype = 'u' "
            + "and co.conname like 'uk%'";
    private static final String DROP_TEST_VIEWS_NAME_UNIQ_CONSTR_SQL = "alter table test_views drop constraint %s";

    /**
     * The check is written the other way round from the other steps, but it has the same effect:
     * the body runs only when the stored version sorts before "1206_01".
     */
    private void migrateToVersion1206_01() throws SQLException {
        String currVersion = getDBVersion();
        if (VERSION_1206_01.compareTo(currVersion) > 0) {
            log.info("migrateToVersion1206_01() - begin");
            try {
                // An IncorrectResultSizeDataAccessException, raised when zero rows or more than
                // one row is found, is treated as nothing to drop. The lookup reads PostgreSQL's
                // catalog, so other databases skip it.
                if (isPostgres()) {
                    String contraintName = jdbcTemplate.queryForObject(GET_TEST_VIEWS_NAME_UNIQ_CONSTR_SQL, String.class);
                    String sql = String.format(DROP_TEST_VIEWS_NAME_UNIQ_CONSTR_SQL, contraintName);
                    jdbcTemplate.execute(sql);
                }
            } catch (IncorrectResultSizeDataAccessException e) {
                // not exists
            }
            updateDBVersion(VERSION_1206_01);
            log.info("migrateToVersion1206_01() - end");
        }
    }

    /**
     * Must name the last step called in migrate().
     */
    public static final String LATEST_VERSION = VERSION_1206_01;

    /**
     * Runs the whole migration in a fixed order, because later steps depend on the earlier ones:
     * tests_<id> names come from renameObjects, project_id from updateProjectId, and two-digit key
     * columns must be read before they are renamed. Any exception stops the remaining steps and is
     * only logged; versions already recorded stay, so the next start resumes after the last
     * completed step.
     */
    public void migrate() {
        log.debug("migrate()");

        try {
            // The connection is kept for the metadata helpers and is not given back to the pool
            // here.
            connection = jdbcTemplate.getDataSource().getConnection();

            // The control table is created only after the rename and backfill, so an exception in
            // either leaves it missing and both run again on the next start.
            if (!tableExists(CONTROL_TABLE)) {
                log.info("migrate() - begin");


                renameObjects();
                updateProjectId();

                // Created empty; the first updateDBVersion call then inserts the version row.
                jdbcTemplate.execute(CREATE_CONTROL_TABLE);

                log.info("migrate() - end");
            }

            migrateToVersion0200();
            migrateToVersion1200();
            migrateToVersion1201();
            migrateToVersion1201_02();
            migrateToVersion1202_00();
            migrateToVersion1202_01();
            migrateToVersion1202_02();
            migrateToVersion1203_00();
            migrateToVersion1203_01();

            migrateToVersion1206_00();
            migrateToVersion1206_01();

            // Index creation is started only after every step has been called, and only in a run
            // where the key columns were restructured.
            if (createIndexesAfterMigration) {
                projectTablesMigratorAsync.createIndexes_1212_01();
            }

        } catch (Exception e) {
            log.error("Migration failed", e);
        }

    }
}
