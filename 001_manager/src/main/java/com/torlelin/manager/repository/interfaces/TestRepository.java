/*
 * Contract for a test store whose table setup has a global step and a per-project step that
 * creates the test table and its key indexes. On top of that, it declares creating, updating,
 * fetching, listing, grouping, CSV export and deletion of tests together with their key values.
 * Most operations come in two forms: one takes a Project and the other works from the test id
 * alone.
 */
package com.torlelin.manager.repository.interfaces;

import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.client.GroupedTestsRequest;
import com.torlelin.manager.entities.client.TestAndKeyValues;
import com.torlelin.manager.entities.client.TestsRequest;
import com.torlelin.manager.entities.server.Key;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.Test;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public interface TestRepository {
    String TESTS_TABLE_NAME = "tests";
    String TESTS_TABLE_PK_NAME = "test_id";
    /**
     * Columns that every test row carries, starting with the primary key.
     * MANDATORY_TEST_FIELD_LIST is an Arrays.asList view backed by this same array, so a change to
     * an element in one shows in the other, and the list cannot grow or shrink.
     */
    String[] MANDATORY_TEST_FIELDS_NAMES = {TESTS_TABLE_PK_NAME, "name", "start_time", "duration", "status", "status_code", "success", "attachments_size", "attachment_count", "has_attachment"};
    List<String> MANDATORY_TEST_FIELD_LIST = Arrays.asList(MANDATORY_TEST_FIELDS_NAMES);

    void createTablesIfNotExists();

    void createTestTableIfNotExists(Project project);

    void createTestTableKeyIndexes(Project project);

    /**
     * All three createTest and updateTest overloads that take a Test with a key-value map and are
     * marked deprecated; no create method in this interface is free of that mark.
     */
    @Deprecated
    long createTest(Project project, Test test, Map<String, String> keyValues);

    @Deprecated
    long createTest(Test test, Map<String, String> keyValues);

    @Deprecated
    void updateTest(Project project, Long testId, Test test, Map<String, String> keyValues);

    /**
     * These updateTest forms take a map of the fields to change, keyed by field name, instead of a
     * whole Test.
     */
    void updateTest(Project project, Long testId, Map<String, Object> updatedTestFields);

    void updateTest(Long testId, Map<String, Object> updatedTestFields);

    void updateTest(Long testId, Test test, Map<String, String> keyValues);

    Test getTestById(Long testId);

    Test getTestByProjectAndId(Project project, Long testId);

    TestAndKeyValues getTestAndKeyValuesById(Long testId);

    TestAndKeyValues getTestAndKeyValuesByIdAndProjectName(Long testId, String projectName);

    DataResponse listTests(TestsRequest testsRequest);

    DataResponse distinctKeyValuesTests(TestsRequest testsRequest);
    DataResponse groupedTests(GroupedTestsRequest testsRequest);

    void updateAttachmentCountAndSize(Long projectId, Long testId, int deltaCount, long deltaSize);

    File toCsv(TestsRequest testsRequest) throws IOException;

    void clearKeyValues(Project project, Key key);

    int countTests(Project project);

    List<Test> findByIds(Project project, List<Long> testIds, boolean loadAttachments);

    List<Test> findByIds(List<Long> testIds, boolean loadAttachments);

    int deleteByIds(Project project, List<Long> testIds);

    int deleteByIds(List<Long> testIds);
}
