/*
 * Stores and queries test results in a per-project SQL table, with fixed columns plus a range of
 * generic key columns; KeyService maps each user-facing key name to one of those columns. Table
 * setup issues the CREATE statement and the fixed-column indexes, then builds the key-column
 * indexes in the background through the self proxy. Writes truncate values, map key names to
 * columns and record key usage afterwards. Reads share one SQL pipeline: generateTestsWhere,
 * generateTestsOrderBy and generateTestsLimit produce clauses that the list, distinct and grouped
 * queries assemble, and generateTestParameterMap supplies the matching param0, param1 values, so
 * the two must number parameters in the same order. Several overloads without a Project argument
 * delegate to the currently selected project.
 */
package com.torlelin.manager.repository.impl;

import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.client.GroupedTestsRequest;
import com.torlelin.manager.entities.client.TestAndKeyValues;
import com.torlelin.manager.entities.client.TestsRequest;
import com.torlelin.manager.entities.server.Key;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.Test;
import com.torlelin.manager.repository.interfaces.TestRepository;
import com.torlelin.manager.service.interfaces.KeyService;
import com.torlelin.manager.service.interfaces.ProjectService;
import com.torlelin.manager.utils.QueryUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Repository;

@Repository
public class TestRepositoryImpl implements TestRepository {

    private final Logger log = LoggerFactory.getLogger(TestRepositoryImpl.class);
    /**
     * Longest value kept for the test name and for every key value, matching the VARCHAR(255)
     * columns that generateCreateTable declares.
     */
    private static final int MAX_PARAM_VALUE_LENGTH = 255;
    /**
     * Whitelist for raw column names that end up in SQL text: a letter or underscore followed by
     * letters, digits or underscores, so "start_time" passes while "name desc" or "x;y" do not.
     */
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Accepted filter operators: one or two of the characters < > = !, such as "<=" or "!=", or
     * like, ilike, not like and not ilike; the inline flag makes only the like alternative
     * case-insensitive.
     */
    private static final Pattern COMPARISON_OPERATOR_PATTERN = Pattern.compile("[<>=!]{1,2}|(?i)(not\\s+)?i?like");

    /**
     * When true, ORDER BY and distinct queries wrap columns whose property name contains "version"
     * in the database function varchar_to_version.
     */
    @Value("${tests-use-version-sorting:true}")
    private boolean useVersionSorting;

    @Resource
    @Lazy
    private TestRepository self;

    @Autowired
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private KeyService keyService;
    @Lazy
    @Autowired
    private ProjectService projectService;
    @Autowired
    private CacheManager cacheManager;
    private static final String INSERT_DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Alias of the count(*) column in grouped queries, already quoted; generateTestsOrderBy lets
     * it through unchanged so grouped results can be sorted by group size.
     */
    protected static final String COUNT_ALIAS_NAME = "\"_count_\"";
    /**
     * Select-list fragment for pivotBy "success": per group, counts the rows whose success is true
     * and the rows whose success is false.
     */
    protected static final String SUCCESS_PIVOT_EXP =
            "\nsum(case success when true then 1 else 0 end) \"successCount\", " +
                    "\nsum(case success when false then 1 else 0 end) \"unsuccessCount\"";

    /**
     * Select-list fragment for pivotBy "status": per group, one counter for each status_code 0 to
     * 3, named passed, failed, incomplete and skipped.
     */
    protected static final String STATUS_PIVOT_EXP =
            "\nsum(case status_code when 0 then 1 else 0 end) \"passedCount\"," +
                    "\nsum(case status_code when 1 then 1 else 0 end) \"failedCount\"," +
                    "\nsum(case status_code when 2 then 1 else 0 end) \"incompleteCount\"," +
                    "\nsum(case status_code when 3 then 1 else 0 end) \"skippedCount\"";

    /**
     * Formatted with the project id, giving table tests_<id>, and bound to (deltaCount, deltaSize,
     * deltaCount, testId). The SET expressions read the row's old values, so has_attachment checks
     * old count plus delta: old count 2 with delta -2 gives 0 and 'N'.
     */
    protected static final String UPDATE_ATTACHMENT_COUNT_AND_SIZE =
            "update tests_%d t\n" +
                    "set attachment_count = coalesce(attachment_count, 0) + ?,\n" +
                    "attachments_size = coalesce(attachments_size, 0) + ?,\n" +
                    "has_attachment = case when attachment_count + ? = 0 then 'N' else 'Y' end\n" +
                    "where test_id = ?";

    /**
     * Maps a request property to a SQL column. A known key name yields its field name, for example
     * build to key003 if it is mapped so. Any other name must match COLUMN_NAME_PATTERN and is
     * used as is, so "name" passes while null or "name;x" throws IllegalArgumentException.
     */
    private String toColumnName(Map<String, String> keyToFieldName, String property) {
        String fieldName = keyToFieldName.get(property);
        if (fieldName != null) {
            return fieldName;
        }
        if (property == null || !COLUMN_NAME_PATTERN.matcher(property).matches()) {
            throw new IllegalArgumentException(String.format("Invalid column: \"%s\"", property));
        }
        return property;
    }

    /**
     * Wraps an alias in double quotes and doubles any quote inside it: a"b becomes "a""b", and
     * null becomes "null".
     */
    private static String quoteAlias(String alias) {
        return "\"" + String.valueOf(alias).replace("\"", "\"\"") + "\"";
    }

    /**
     * Makes sure the default project and its table exist. The check and the creation run under
     * this bean's monitor, so two concurrent callers in this instance cannot both create the
     * project. The projects cache is cleared afterwards so later lookups see the new project.
     */
    @Override
    public void createTablesIfNotExists() {
        String defaultProjectName = projectService.normalizeProjectName("default");
        // Create the default project and its table if not exists
        synchronized (this) {
            if (!projectService.isProjectExists(defaultProjectName)) {
                Project project = projectService.createProject(defaultProjectName);
                createTestTableIfNotExists(project);
                cacheManager.getCache("projects").clear();
            }
        }
    }

    /**
     * Returns the CREATE TABLE IF NOT EXISTS statement for one project table: an auto-increment
     * primary key, the fixed test columns, the attachment counters with their not-null defaults,
     * then the key columns.
     */
    public String generateCreateTable(String projectTableName) {
        String createTableSqlStatement = "CREATE TABLE IF NOT EXISTS "
                + projectTableName + " (\n"
                + TESTS_TABLE_PK_NAME + " BIGSERIAL PRIMARY KEY,\n"
                + "name VARCHAR(255),\n"
                + "start_time TIMESTAMP ,\n"
                + "duration BIGINT,\n"
                + "status VARCHAR(32),\n"
                + "status_code int,\n"
                + "success BOOLEAN,\n"
                + "create_time TIMESTAMP,\n"
                + "attachment_count int default 0 not null,\n"
                + "attachments_size bigint,\n"
                + "has_attachment char(1) default 'N' not null\n";

        // Adds one VARCHAR column per key index in KeyService's range, zero-padded to three
        // digits, so index 7 gives key007. The newline after every index divisible by 50 only
        // keeps the logged statement readable.
        for (int i = keyService.getMinKeyIndex(); i <= keyService.getMaxKeyIndex(); i++) {
            String createKeySqlStatement = String.format(", key%03d VARCHAR(255)", i);
            createTableSqlStatement += createKeySqlStatement;
            if (i % 50 == 0) {
                createTableSqlStatement += "\n";
            }
        }
        createTableSqlStatement += ");";
        return createTableSqlStatement;
    }

    /**
     * Creates the project's table and its fixed-column indexes when JDBC metadata does not list
     * the table. Each statement runs on its own; a failure is logged and the rest still run. count
     * records how many statements succeeded, for the debug log.
     */
    @Override
    public void createTestTableIfNotExists(Project project) {
        long start = System.currentTimeMillis();
        String projectTableName = project.getTableName();
        boolean tableExists = false;
        // The metadata lookup matches the table name exactly as given. If the lookup throws, the
        // method logs the error and returns without creating anything.
        try (Connection connection = jdbcTemplate.getDataSource().getConnection();
             ResultSet rst = connection.getMetaData().getTables(null, null, projectTableName, new String[]{"TABLE"})) {
            tableExists = rst.next();
        } catch (SQLException e) {
            log.error(String.format("Checking if %s exists.", projectTableName), e);
            return;
        }


        if (tableExists) {
            log.debug(String.format("createTestTableIfNotExists(%s) = %dms", projectTableName, (System.currentTimeMillis() - start)));
            return;
        }
        String createTableSqlStatement = generateCreateTable(projectTableName);
        log.debug("createTableStatement=" + createTableSqlStatement);
        int count = 0;
        try {
            jdbcTemplate.execute(createTableSqlStatement);
            count++;
        } catch (Exception e) {
            log.error("Error creating tests table", e);
        }
        String[] indexSuffixes = {
                "name_index",
                "status_index",
                "start_time_index",
                "success_index",
                "create_time_index"
        };
        String[] indexColumns = {
                "name",
                "status",
                "start_time",
                "success",
                "create_time"
        };
        // Pairs suffix i with column i, so status_index indexes status; the bound keeps the loop
        // inside the shorter array.
        for (int i = 0; i < Math.min(indexSuffixes.length, indexColumns.length); i++) {
            String indexName = projectTableName + "_" + indexSuffixes[i];
            String createIndexSqlStatement = String.format("CREATE INDEX IF NOT EXISTS %s ON %s(%s)", indexName, projectTableName, indexColumns[i]);
            try {
                jdbcTemplate.execute(createIndexSqlStatement);
                count++;
            } catch (Exception e) {
                log.error("Error creating index " + indexName, e);
            }
        }
        log.debug(String.format("createTestTableIfNotExists(%s): %dms, CREATE statements = %d", projectTableName, (System.currentTimeMillis() - start), count));
        // Goes through the proxy rather than calling the method on this, so its @Async takes
        // effect and the key indexes are created in the background instead of delaying this call.
        self.createTestTableKeyIndexes(project);
    }

    /**
     * Creates one index per key column, named after the table and the column, such as
     * <table>_key012. IF NOT EXISTS lets repeated runs skip existing indexes, and one failing
     * index does not stop the others.
     */
    @Override
    @Async
    public void createTestTableKeyIndexes(Project project) {
        String projectTableName = project.getTableName();
        long start = System.currentTimeMillis();
        // create key indexes
        int count = 0;
        for (int i = keyService.getMinKeyIndex(); i <= keyService.getMaxKeyIndex(); i++) {
            String key = String.format("key%03d", i);
            String indexName = projectTableName + "_" + key;
            String createIndexSqlStatement = String.format("CREATE INDEX IF NOT EXISTS %s ON %s(%s)", indexName, projectTableName, key);
            try {
                jdbcTemplate.execute(createIndexSqlStatement);
                count++;
            } catch (Exception e) {
                log.error("Error creating index " + i, e);
            }
        }
        log.debug(String.format("createTestTableKeyIndexes(%s): %dms, CREATE statements = %d", projectTableName, (System.currentTimeMillis() - start), count));
    }

    /**
     * Inserts one test row and returns its generated test_id. The caller's keys map is changed in
     * place: values are truncated, a "date" entry with today's yyyy-MM-dd is added, and keys
     * without a column are removed before key usage is counted.
     */
    @Override
    public long createTest(Project project, Test test, Map<String, String> keys) {
        QueryUtils.truncateParameterValues(keys, MAX_PARAM_VALUE_LENGTH);
        keys.put("date", new SimpleDateFormat(INSERT_DATE_PATTERN).format(new Date()));
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("name", QueryUtils.truncateValue(test.getName(), MAX_PARAM_VALUE_LENGTH));
        parameters.addValue("start_time", test.getStartTime());
        parameters.addValue("duration", test.getDuration());
        parameters.addValue("status", test.getStatus());
        parameters.addValue("status_code", test.getStatusCode());
        parameters.addValue("success", test.getSuccess());
        parameters.addValue("create_time", test.getCreateTime());
        keyService.checkProjectKeys(keys.keySet());
        Map<String, String> keyToFieldName = keyService.getKeyNamesToFieldNames();
        // Keys that still have no column after the check are dropped and logged, as on update.
        Map<String, String> droppedKeys = new HashMap<>(keys);
        // retainAll keeps only the keys that have a column. droppedKeys, copied before that, then
        // removes the survivors. For example, {build, foo} with only build mapped leaves keys as
        // {build} and droppedKeys as {foo}.
        keys.keySet().retainAll(keyToFieldName.keySet());
        droppedKeys.keySet().removeAll(keys.keySet());
        if (!droppedKeys.isEmpty()) {
            log.warn("projectId:{}, dropped keys:{}", project.getId(), droppedKeys);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(project.getTableName())
                .append("(name, start_time, duration, status, status_code, success, create_time");
        // The column list and the placeholder loop below walk the same unchanged map, so the n-th
        // column lines up with the n-th placeholder. Each placeholder is named after its column:
        // key build in column key003 binds :key003.
        for (String key : keys.keySet()) {
            sb.append(", ").append(keyToFieldName.get(key));
        }
        sb.append(") VALUES (:name, :start_time, :duration, :status, :status_code, :success, :create_time");

        for (Map.Entry<String, String> keyEntry : keys.entrySet()) {
            String fieldName = keyToFieldName.get(keyEntry.getKey());
            sb.append(", :").append(fieldName);
            parameters.addValue(fieldName, keyEntry.getValue());
        }
        sb.append(")");

        // Asks the driver to return the test_id column of the inserted row, which becomes the
        // method's result.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sb.toString(), parameters, keyHolder, new String[]{"test_id"});
        Long generatedId = keyHolder.getKey().longValue();
        // Key usage goes up by one only for the keys that were actually written.
        keyService.updateProjectKeysUsage(keys, 1);
        return generatedId;
    }

    /**
     * Uses the selected project; Optional.get throws NoSuchElementException when no project is
     * selected.
     */
    @Override
    public long createTest(Test test, Map<String, String> keys) {
        return createTest(projectService.getSelectedProject().get(), test, keys);
    }

    /**
     * Rewrites the mandatory columns except create_time, plus one column per entry in keys, after
     * truncating the values in place. If the statement affects any row count other than one,
     * EntityNotFoundException is thrown after the statement has already run; key usage is updated
     * only on success.
     */
    @Override
    public void updateTest(Project project, Long testId, Test test, Map<String, String> keys) {
        log.debug("updateTest(\n\tproject:{},\n\ttestId:{},\n\ttest:{},\n\tkeys:{})", project, testId, test, keys);
        QueryUtils.truncateParameterValues(keys, MAX_PARAM_VALUE_LENGTH);
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("name", QueryUtils.truncateValue(test.getName(), MAX_PARAM_VALUE_LENGTH));
        parameters.addValue("start_time", test.getStartTime());
        parameters.addValue("duration", test.getDuration());
        parameters.addValue("status", test.getStatus());
        parameters.addValue("status_code", test.getStatusCode());
        parameters.addValue("success", test.getSuccess());
        parameters.addValue("test_id", testId);

        keyService.checkProjectKeys(project, keys.keySet());
        Map<String, String> keyToFieldName = keyService.getKeyNamesToFieldNames();

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ")
                .append(project.getTableName())
                .append(" SET name = :name, start_time = :start_time, duration = :duration, status = :status, status_code = :status_code, success = :success ");

        for (Map.Entry<String, String> keyEntry : keys.entrySet()) {
            String fieldName = keyToFieldName.get(keyEntry.getKey());
            // %1$s reuses the column name on both sides of the assignment, giving for example ",
            // key003 = :key003".
            sb.append(String.format(", %1$s = :%1$s", fieldName));
            parameters.addValue(fieldName, keyEntry.getValue());
        }
        sb.append(" WHERE ").append(TESTS_TABLE_PK_NAME).append(" = :test_id");
        String sql = sb.toString();
        log.debug("UPDATING test:\n\tsql: {}\n\tparams: {}", sql, parameters.getValues());
        int count = namedParameterJdbcTemplate.update(sql, parameters);
        if (count != 1) {
            throw new EntityNotFoundException(String.format("Test ID:%d does not exists, project ID: %d", testId, project.getId()));
        }
        keyService.updateProjectKeysUsage(keys, 1);
    }

    @Override
    public void updateTest(Long testId, Test test, Map<String, String> keys) {

        updateTest(projectService.getSelectedProject().get(), testId, test, keys);
    }

    /**
     * Partial update that writes only the entries present in inputValues. Mandatory field names
     * are used directly as columns, and every other name is treated as a key. Example: {status:
     * FAILED, build: 123} with build on key003 yields "UPDATE <table> set status = :status, key003
     * = :key003 WHERE ...", with the SET items in HashMap order.
     */
    @Override
    public void updateTest(Project project, Long testId, Map<String, Object> inputValues) {
        // Starts from every input value. Key entries are then replaced with truncated strings, or
        // null to clear the key, while mandatory fields keep their original objects.
        final Map<String, Object> actualValues = new HashMap<>(inputValues);
        Map<String, String> keys = new HashMap<>();
        inputValues.forEach((k, v) -> {
            if (!MANDATORY_TEST_FIELD_LIST.contains(k)) {
                String value = v == null ? null : QueryUtils.truncateValue(v.toString(), MAX_PARAM_VALUE_LENGTH);
                keys.put(k, value);
                actualValues.put(k, value);
            }
        });

        // Passes a copy of the key set, so the callee receives a set that is detached from the
        // keys map.
        keyService.checkProjectKeys(project, new HashSet<>(keys.keySet()));
        Map<String, String> keyToFieldName = keyService.getKeyNamesToFieldNames();

        Map<String, Object> droppedKeys = new HashMap<>();
        // Removing through the iterator drops each unmapped key from both keys and actualValues
        // during the scan. This keeps both the SQL and the usage update limited to keys that have
        // a column.
        Iterator<Map.Entry<String, String>> i = keys.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, String> e = i.next();
            String key = e.getKey();
            if (keyToFieldName.get(key) == null) {
                droppedKeys.put(e.getKey(), e.getValue());
                actualValues.remove(key);
                i.remove();
            }
        }
        if (!droppedKeys.isEmpty()) {
            log.warn("projectId:{}, testId:{}, dropper keys:{}", project.getId(), testId, droppedKeys);
        }

        // Reached when inputValues is empty or every entry was an unmapped key. No SQL runs and no
        // exception is raised.
        if (actualValues.isEmpty()) {
            log.warn("projectId:{}, testId:{}, nothing to update", project.getId(), testId);
            return;
        }

        Map<String, Object> parameters = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append("UPDATE ").append(project.getTableName()).append(" set ");
        for (Map.Entry<String, Object> e : actualValues.entrySet()) {
            String fieldName = keyToFieldName.get(e.getKey());
            // Mandatory fields have no key mapping, so their own name serves as the column.
            fieldName = fieldName == null ? e.getKey() : fieldName;
            sb.append(first ? "" : ", ").append(String.format("%1$s = :%1$s", fieldName));
            parameters.put(fieldName, e.getValue());
            first = false;
        }
        sb.append(" WHERE ").append(TESTS_TABLE_PK_NAME).append(" = :").append(TESTS_TABLE_PK_NAME);
        parameters.put("test_id", testId);

        String sql = sb.toString();
        log.debug("UPDATING test:\n\tsql: {}\n\tparams: {}", sql, parameters);
        int count = namedParameterJdbcTemplate.update(sql, parameters);
        if (count != 1) {
            throw new EntityNotFoundException(String.format("Test ID:%d does not exists, project ID: %d", testId, project.getId()));
        }
        // Only mapped keys remain at this point, including those set to null to clear their
        // column.
        keyService.updateProjectKeysUsage(keys, 1);

    }

    @Override
    public void updateTest(Long testId, Map<String, Object> inputValues) {
        updateTest(projectService.getSelectedProject().get(), testId, inputValues);
    }

    @Override
    public Test getTestById(Long id) {
        return getTestByProjectAndId(projectService.getSelectedProject().get(), id);
    }

    /**
     * queryForMap expects exactly one row, so an unknown id raises Spring's
     * EmptyResultDataAccessException.
     */
    @Override
    public Test getTestByProjectAndId(Project project, Long id) {
        String sql = "SELECT * FROM " + project.getTableName() + " WHERE  " + TESTS_TABLE_PK_NAME + " = ?";
        Map<String, Object> row = jdbcTemplate.queryForMap(sql, id);
        return Test.fromMap(row);
    }

    /**
     * Returns the test together with its non-null column values, with column names translated to
     * key names for projectName.
     */
    @Override
    public TestAndKeyValues getTestAndKeyValuesByIdAndProjectName(Long id, String projectName) {
        String sql = "SELECT * FROM " + projectService.getProjectTestTableName(projectName) + " WHERE  " + TESTS_TABLE_PK_NAME + " = ?";
        Map<String, Object> row = jdbcTemplate.queryForMap(sql, id);
        Test test = Test.fromMap(row);

        // create_time is removed only after the Test has been built, so the Test keeps it while
        // keyValues leaves it out.
        row.remove("create_time");
        Map<String, String> fieldNamesToKeyNames = keyService.getFieldNamesToKeyNames(projectName);

        Map<String, String> keyValues = new HashMap<>();
        row.entrySet().forEach(e -> {
            Object value = e.getValue();
            if (value != null) {
                keyValues.put(fieldNamesToKeyNames.get(e.getKey()), value.toString());
            }
        });

        return new TestAndKeyValues(test, keyValues);
    }

    @Override
    public TestAndKeyValues getTestAndKeyValuesById(Long id) {
        // Passes null as the project name; how null is resolved is left to getProjectTestTableName
        // and getFieldNamesToKeyNames.
        return getTestAndKeyValuesByIdAndProjectName(id, null);
    }

    /**
     * Builds the WHERE body, or returns null when the request has neither filters nor a searchable
     * search value. Filters are joined with AND and take parameters param0, param1 and so on in
     * list order; the search, if any, takes the next number. generateTestParameterMap numbers its
     * values the same way, so the two methods must change together.
     */
    protected String generateTestsWhere(TestsRequest request) {
        if (request.getFilter().isEmpty() && !request.isSearchValueSearchable()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean first = true;
        int paramNo = 0;
        Map<String, String> keyToFieldName = keyService.getKeyNamesToFieldNames();

        if (!request.getFilter().isEmpty()) {
            for (DataRequest.FilterItem filterItem : request.getFilter()) {
                // The property goes through toColumnName, so a key becomes its column, and any
                // other name must pass the column pattern before it reaches SQL.
                String fieldName = toColumnName(keyToFieldName, filterItem.getProperty());
                String operator = filterItem.getOperator();
                String paramName = "param" + (paramNo++);
                // A converted operator compares upper(column) using like; the parameter map
                // uppercases every like value, so the match ignores case.
                if (filterItem.isOperatorConverToLike()) {
                    fieldName = String.format("upper(%s)", fieldName);
                    operator = "like";
                }
                // The operator is checked after any conversion, so only forms that match
                // COMPARISON_OPERATOR_PATTERN are pasted into the SQL.
                if (operator == null || !COMPARISON_OPERATOR_PATTERN.matcher(operator.trim()).matches()) {
                    throw new IllegalArgumentException(String.format("Invalid operator: \"%s\"", operator));
                }
                // With a null or empty value, the condition also accepts rows where the column is
                // null, for example "(key003 = :param1 or key003 is null)".
                if (filterItem.getValue() != null && !"".equals(filterItem.getValue())) {
                    result.append(first ? "" : "\nand ").append(String.format("%s %s :%s", fieldName, operator, paramName));
                } else {
                    result.append(first ? "" : "\nand ").append(String.format("(%s %s :%s or %1$s is null)", fieldName, operator, paramName));
                }
                first = false;
            }
        }

        // All requested keys and the name column share one parameter, joined with OR inside
        // parentheses. Example: a status filter plus a search over [build] gives "status = :param0
        // and (upper(key003) like :param1 or upper(name) like :param1)".
        if (request.isSearchValueSearchable()) {
            String paramName = "param" + paramNo;
            result.append(first ? "(" : "\nand (");
            // first is reset so that the first alternative inside the parentheses gets no leading
            // or.
            first = true;
            for (String key : request.getKeys()) {
                String fieldName = keyToFieldName.get(key);
                result.append(first ? "" : "\nor ").append(String.format("upper(%s) like :%s", fieldName, paramName));
                first = false;
            }
            result.append(first ? "" : "\nor ").append(String.format("upper(name) like :%s", paramName));
            result.append(')');
        }
        return result.toString();
    }

    /**
     * Turns the sort items into a comma-separated ORDER BY body, or returns null when there are
     * none.
     */
    protected String generateTestsOrderBy(TestsRequest request) {
        if (request.getSort().isEmpty()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        Map<String, String> keyToFieldName = keyService.getKeyNamesToFieldNames();

        boolean first = true;
        for (DataRequest.SortItem sortItem : request.getSort()) {
            String property = sortItem.getProperty();
            boolean isVersion = property.toLowerCase().contains("version");
            // The quoted count alias is accepted as it is, for sorting grouped results; every
            // other property resolves through toColumnName.
            String fieldName = COUNT_ALIAS_NAME.equals(property) ? property : toColumnName(keyToFieldName, property);
            // With version sorting on and "version" anywhere in the name, in any case, the column
            // is wrapped in varchar_to_version. For example, appVersion on key005 sorted
            // descending gives "varchar_to_version(key005) desc".
            String orderBy = String.format(useVersionSorting && isVersion ? "varchar_to_version(%s)%s" : "%s%s", fieldName, sortItem.isDescending() ? " desc" : "");
            result.append(first ? "" : ", ").append(orderBy);
            first = false;
        }
        return result.toString();
    }

    /**
     * Returns "\nlimit n", plus an offset for pages after the first, or null when the request sets
     * no limit.
     */
    protected String generateTestsLimit(TestsRequest request) {
        if (request.getLimit() == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        result.append("\nlimit ").append(request.getLimit());
        if (request.getPage() != null) {
            // Pages count from 1: limit 50 with page 3 gives offset 100, while page 1 or lower
            // adds no offset clause.
            int offset = (request.getPage() - 1) * request.getLimit();
            if (offset > 0) {
                result.append(" offset ").append(offset);
            }
        }
        return result.toString();
    }

    /**
     * Assembles the list query on the selected project's table. It selects the mandatory columns,
     * then each requested key's column aliased by its quoted key name so rows come back keyed by
     * key name. The optional where, order by and limit clauses follow in that order.
     */
    protected String generateListTestsSQL(TestsRequest request) {
        Map<String, String> keyToFieldName = keyService.getKeyNamesToFieldNames();
        StringBuilder result = new StringBuilder();
        result.append("select ").append(String.join(", ", MANDATORY_TEST_FIELDS_NAMES));
        if (!request.getKeys().isEmpty()) {
            request.getKeys().forEach(k -> result.append(", ").append(String.format("%s as %s", keyToFieldName.get(k), quoteAlias(k))));
        }
        result.append("\nfrom ").append(projectService.getSelectedProjectTestTableName()).append(" t");
        String where = generateTestsWhere(request);
        if (where != null) {
            result.append("\nwhere ").append(where);
        }
        String orderBy = generateTestsOrderBy(request);
        if (orderBy != null) {
            result.append("\norder by ").append(orderBy);
        }
        String limit = generateTestsLimit(request);
        if (limit != null) {
            result.append(limit);
        }
        String sql = result.toString();
        log.trace("generateListTestsSQL():\n{}", sql);
        return sql;
    }

    /**
     * Uses the same table and WHERE as the list query but no ordering or paging, so it takes the
     * same parameter map and counts every match.
     */
    protected String generateListTestsCountSQL(TestsRequest request) {
        StringBuilder result = new StringBuilder();
        result.append("select count(*) from ").append(projectService.getSelectedProjectTestTableName());
        String where = generateTestsWhere(request);
        result.append(where == null ? "" : "\nwhere " + where);
        return result.toString();
    }

    /**
     * Produces the values bound to the parameter names that generateTestsWhere emits, numbered in
     * the same order. contains, startswith and endswith become like patterns around the value, so
     * contains "abc" gives "%abc%". Every like value is uppercased to match the upper(column)
     * side.
     */
    protected Map<String, Object> generateTestParameterMap(TestsRequest request) {
        Map<String, Object> result = new HashMap<>();
        if (request.getFilter().isEmpty() && !request.isSearchValueSearchable()) {
            return result;
        }

        keyService.getKeyNamesToFieldNames();
        int paramNo = 0;

        if (!request.getFilter().isEmpty()) {
            for (DataRequest.FilterItem filterItem : request.getFilter()) {
                String operator = filterItem.getOperator();
                Object value = filterItem.getValue();
                String paramName = "param" + (paramNo++);
                // A null value becomes an empty string for the pattern operators, so contains with
                // null gives "%%".
                String valueStr = value == null ? "" : value.toString();
                switch (operator) {
                    case "contains":
                        value = "%" + valueStr + "%";
                        operator = "like";
                        break;
                    case "startswith":
                        value = valueStr + "%";
                        operator = "like";
                        break;
                    case "endswith":
                        value = "%" + valueStr;
                        operator = "like";
                        break;
                }
                // When the operator is like, whether given directly or after conversion, the value
                // must be a String for this cast to succeed.
                if ("like".equals(operator)) {
                    value = ((String) value).toUpperCase();
                }
                if (value instanceof String) {
                    value = "" + value;
                }
                result.put(paramName, value);
            }
        }

        if (request.isSearchValueSearchable()) {
            // The search value is wrapped in % and uppercased, then stored under the number after
            // the last filter, matching generateTestsWhere.
            String searchValue = "%" + request.getSearchValue().toUpperCase() + "%";
            result.put("param" + paramNo, searchValue);
        }


        return result;
    }

    /**
     * Runs the optional count query and the data query with the same parameter map; count stays
     * null unless the request asks for the total.
     */
    @Override
    public DataResponse listTests(TestsRequest request) {
        String dataSQL = generateListTestsSQL(request);
        Map<String, Object> params = generateTestParameterMap(request);
        Integer count = null;
        if (request.isReturnTotalCount()) {
            String countSQL = generateListTestsCountSQL(request);
            count = namedParameterJdbcTemplate.queryForObject(countSQL, params, Integer.class);
        }
        long start = System.currentTimeMillis();
        List<Map<String, Object>> data = namedParameterJdbcTemplate.queryForList(dataSQL, params);
        log.trace("listTests(): {}ms", System.currentTimeMillis() - start);
        return new DataResponse(count, data);
    }

    /**
     * Selects each distinct combination of the requested keys, aliased by key name, under the
     * shared WHERE. For version keys with version sorting on, it also selects
     * varchar_to_version(column) under the column's name. SELECT DISTINCT allows ORDER BY
     * expressions only from the select list, and generateTestsOrderBy sorts by that expression.
     */
    protected String generateDistinctKeyValuesTestsSQL(TestsRequest request, boolean includeOrderByLimit) {
        Map<String, String> keyToFieldName = keyService.getKeyNamesToFieldNames();
        StringBuilder result = new StringBuilder();
        result.append("select distinct ");
        boolean first = true;
        for (String key : request.getKeys()) {
            String fieldName = toColumnName(keyToFieldName, key);
            result.append(first ? "" : ", ").append(String.format("%s as %s", fieldName, quoteAlias(key)));
            if (useVersionSorting && key.toLowerCase().contains("version")) {
                result.append(String.format(", varchar_to_version(%s) as \"%s\"", fieldName, fieldName));
            }
            first = false;
        }
        result.append("\nfrom ").append(projectService.getSelectedProjectTestTableName());
        String where = generateTestsWhere(request);
        if (where != null) {
            result.append("\nwhere ").append(where);
        }
        // includeOrderByLimit is false when this query is nested inside the count query, which
        // needs neither ordering nor paging.
        if (includeOrderByLimit) {
            String orderBy = generateTestsOrderBy(request);
            if (orderBy != null) {
                result.append("\norder by ").append(orderBy);
            }
            String limit = generateTestsLimit(request);
            if (limit != null) {
                result.append(limit);
            }
        }

        String sql = result.toString();
        log.trace("generateDistinctKeyValuesTestsSQL():\n{}", sql);
        return sql;
    }

    /**
     * Counts the distinct combinations by wrapping the unordered, unpaged distinct query as a
     * subquery.
     */
    protected String generateDistinctKeyValuesTestsCountSQL(TestsRequest request) {
        StringBuilder result = new StringBuilder();
        result.append("select count(*) from (").append(generateDistinctKeyValuesTestsSQL(request, false)).append(") t");
        return result.toString();
    }

    @Override
    public DataResponse distinctKeyValuesTests(TestsRequest request) {
        String dataSQL = generateDistinctKeyValuesTestsSQL(request, true);
        Map<String, Object> params = generateTestParameterMap(request);
        Integer count = null;
        if (request.isReturnTotalCount()) {
            String countSQL = generateDistinctKeyValuesTestsCountSQL(request);
            long start = System.currentTimeMillis();
            count = namedParameterJdbcTemplate.queryForObject(countSQL, params, Integer.class);
            log.trace("distinctKeyValuesTests() - count: {}ms", System.currentTimeMillis() - start);
        }
        long start = System.currentTimeMillis();
        List<Map<String, Object>> data = namedParameterJdbcTemplate.queryForList(dataSQL, params);
        log.trace("distinctKeyValuesTests(): {}ms", System.currentTimeMillis() - start);
        return new DataResponse(count, data);
    }

    /**
     * Builds a GROUP BY query over the requested columns, with a count per group and, for the data
     * query, the pivot counters. Example: groupBy [status, build] with pivotBy [success] gives
     * "select status, key003 as "build", <success sums>, count(*) "_count_" ... group by status,
     * key003".
     */
    public String generateGroupedTestsSQL(GroupedTestsRequest request, boolean includeOrderByLimit) {
        // Every sort property must be a groupBy column or the count alias, because the grouped
        // result holds no other columns.
        for (DataRequest.SortItem sortItem : request.getSort()) {
            String property = sortItem.getProperty();
            if (!COUNT_ALIAS_NAME.equals(property)) {
                if (!request.getGroupBy().contains(property)) {
                    throw new IllegalArgumentException(String.format("Sort column \"%s\" not in groupBy", property));
                }
            }
        }
        Map<String, String> keyToFieldName = keyService.getKeyNamesToFieldNames();
        StringBuilder result = new StringBuilder();
        result.append("select ");
        boolean first = true;
        for (String property : request.getGroupBy()) {
            String fieldName = keyToFieldName.get(property);
            // A key is selected as its column under the key's name; any other property is
            // validated and selected as it is.
            result.append(first ? "" : ", ").append(fieldName == null ? toColumnName(keyToFieldName, property) : String.format("%s as %s", fieldName, quoteAlias(property)));
            first = false;
        }
        // The pivot counters are left out when building the count subquery, which only needs the
        // groups.
        if (includeOrderByLimit) {
            for (String pivotBy : request.getPivotBy()) {
                String expression;
                switch (pivotBy) {
                    case "success":
                        expression = SUCCESS_PIVOT_EXP;
                        break;
                    case "status":
                        expression = STATUS_PIVOT_EXP;
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Invalid pivotBy field: \"%s\"", pivotBy));
                }
                result.append(first ? "" : ", ").append(expression);
                first = false;
            }
        }
        // With no groupBy and no pivots, first is still true here, and the query becomes a plain
        // count(*) over the filtered rows.
        result.append(first ? "" : ", ").append("count(*) ").append(COUNT_ALIAS_NAME);
        result.append("\nfrom ").append(projectService.getSelectedProjectTestTableName());
        String where = generateTestsWhere(request);
        if (where != null) {
            result.append("\nwhere ").append(where);
        }
        // GROUP BY lists the real column names, not the aliases used in the select list.
        if (!request.getGroupBy().isEmpty()) {
            result.append("\ngroup by ");
            first = true;
            for (String property : request.getGroupBy()) {
                result.append(first ? "" : ", ").append(toColumnName(keyToFieldName, property));
                first = false;
            }
        }
        if (includeOrderByLimit) {
            String orderBy = generateTestsOrderBy(request);
            if (orderBy != null) {
                result.append("\norder by ").append(orderBy);
            }
            String limit = generateTestsLimit(request);
            if (limit != null) {
                result.append(limit);
            }
        }
        String sql = result.toString();
        log.trace("generateGroupedTestsSQL():\n{}", sql);
        return sql;
    }

    /**
     * Counts the groups by wrapping the grouped query, without pivots, ordering or paging, as a
     * subquery.
     */
    protected String generateGroupedTestsCountSQL(GroupedTestsRequest request) {
        StringBuilder result = new StringBuilder();
        result.append("select count(*) from (").append(generateGroupedTestsSQL(request, false)).append(") t");
        String sql = result.toString();
        log.trace("generateGroupedTestsCountSQL():\n{}", sql);
        return sql;
    }


    /**
     * Rejects invalid pivots before any SQL is built, then runs the count and data queries in the
     * same way as listTests.
     */
    @Override
    public DataResponse groupedTests(GroupedTestsRequest request) {
        if (!request.isPivotByValid()) {
            throw new IllegalArgumentException("Pivot is invalid.");
        }
        String dataSQL = generateGroupedTestsSQL(request, true);
        Map<String, Object> params = generateTestParameterMap(request);
        Integer count = null;
        if (request.isReturnTotalCount()) {
            String countSQL = generateGroupedTestsCountSQL(request);
            count = namedParameterJdbcTemplate.queryForObject(countSQL, params, Integer.class);
        }
        long start = System.currentTimeMillis();
        List<Map<String, Object>> data = namedParameterJdbcTemplate.queryForList(dataSQL, params);
        log.trace("groupedTests(): {}ms", System.currentTimeMillis() - start);
        return new DataResponse(count, data);
    }

    /**
     * Adjusts the attachment counters of one test. A call with both deltas zero returns without
     * touching the database, and a missing test only logs a warning.
     */
    @Override
    public void updateAttachmentCountAndSize(Long projectId, Long testId, int deltaCount, long deltaSize) {
        if (deltaCount == 0 && deltaSize == 0) {
            return;
        }
        String sql = String.format(UPDATE_ATTACHMENT_COUNT_AND_SIZE, projectId);
        // deltaCount is bound twice: once for the new count and once for the has_attachment check.
        int affected = jdbcTemplate.update(sql, deltaCount, deltaSize, deltaCount, testId);
        if (affected == 0) {
            log.warn("updateAttachmentCountAndSize({}, {}, {}, {}): no record upated.", projectId, testId, deltaCount, deltaSize);
        }
    }

    /**
     * Writes the matching tests to a temporary Excel-style CSV with a header row. When allKeys is
     * set, the request's keys are replaced by every project key name, so the generated query
     * selects all of them.
     */
    @Override
    public File toCsv(TestsRequest request) throws IOException {
        List<String> keys;
        if (request.getAllKeys() != null && request.getAllKeys()) {
            keys = new ArrayList<>();
            keyService.getProjectKeys().forEach(key -> keys.add(key.getName()));
            request.setKeys(keys);
        } else {
            keys = request.getKeys();
        }
        // The header lists the mandatory field names followed by the keys, matching the select
        // list of generateListTestsSQL column for column.
        List<String> headerFields = new ArrayList<>();
        headerFields.addAll(Arrays.asList(MANDATORY_TEST_FIELDS_NAMES));
        headerFields.addAll(keys);
        String[] header = headerFields.toArray(new String[0]);
        // The caller owns the returned temp file. It is deleted here only when the export fails.
        String sql = generateListTestsSQL(request);
        Map<String, Object> params = generateTestParameterMap(request);
        File result = File.createTempFile("tests_", ".csv");
        try (FileWriter writer = new FileWriter(result);
             CSVPrinter printer = new CSVPrinter(writer, CSVFormat.EXCEL
                     .withHeader(header))) {
            long start = System.currentTimeMillis();
            // printRecords writes every row of the result set in one pass. The callback wraps
            // IOException because it cannot throw checked exceptions, and its returned object is
            // not used.
            namedParameterJdbcTemplate.query(sql, params, rst -> {
                try {
                    printer.printRecords(rst);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
                return new Object();
            });
            log.trace("toCsv(): {}ms", System.currentTimeMillis() - start);
        } catch (IOException | RuntimeException e) {
            result.delete();
            throw e;
        }
        return result;
    }

    /**
     * Sets one key's column to null in every row of the project table; only rows that held a value
     * are touched, and their count is logged.
     */
    @Override
    public void clearKeyValues(Project project, Key key) {
        int count = jdbcTemplate.update(String.format("update %1$s set %2$s = null where %2$s is not null", project.getTableName(), key.getTableFieldName()));
        log.debug(String.format("clearKeyValues(%d, %s) = %d", project.getId(), key.getName(), count));
    }

    @Override
    public int countTests(Project project) {
        // Reads the count as a Number and narrows it to int.
        return jdbcTemplate.queryForObject("select count(*) from " + project.getTableName(), Number.class).intValue();
    }

    /**
     * Loads the listed tests with key columns translated to key names. Ids are joined straight
     * into an IN list, so [4, 9] gives "in (4,9)" and an empty list gives "in ()". forUpdate
     * appends FOR UPDATE, which locks the rows until the current transaction ends. Rows come back
     * in no set order, and ids without a row are simply absent.
     */
    @Override
    public List<Test> findByIds(Project project, List<Long> testIds, boolean forUpdate) {
        Map<String, String> fieldNamesToKeyNames = keyService.getFieldNamesToKeyNames(project);
        String testIdsStr = testIds.stream().map(Object::toString).collect(Collectors.joining(","));
        String sql = String.format("select * from %s where %s in (%s) %s",
                project.getTableName(),
                TESTS_TABLE_PK_NAME,
                testIdsStr,
                forUpdate ? "for update" : "");
        log.debug("findByIds(): {}", sql);
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql);
        List<Test> result = new ArrayList<>(rows.size());
        rows.forEach(r -> result.add(Test.fromMap(r, fieldNamesToKeyNames)));
        return result;
    }

    @Override
    public List<Test> findByIds(List<Long> testIds, boolean forUpdate) {
        return findByIds(projectService.getSelectedProject().get(), testIds, forUpdate);
    }

    /**
     * Deletes the listed tests, using the same IN-list construction as findByIds, and returns the
     * number of rows deleted.
     */
    @Override
    public int deleteByIds(Project project, List<Long> testIds) {
        String testIdsStr = testIds.stream().map(Object::toString).collect(Collectors.joining(","));
        String sql = String.format("delete from %s where %s in (%s) ",
                project.getTableName(),
                TESTS_TABLE_PK_NAME,
                testIdsStr);
        log.debug("deleteByIds(): {}", sql);
        return jdbcTemplate.update(sql);
    }

    @Override
    public int deleteByIds(List<Long> testIds) {
        return deleteByIds(projectService.getSelectedProject().get(), testIds);
    }
}
