package com.torlelin.manager.service.interfaces;

import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.client.GroupedTestsRequest;
import com.torlelin.manager.entities.client.TestAndKeyValues;
import com.torlelin.manager.entities.client.TestDataItemDto;
import com.torlelin.manager.entities.client.TestsRequest;
import com.torlelin.manager.entities.server.Attachment;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestAttachments;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * Most operations come in two forms, one taking a Project, a project id or a project name and one
 * without; the deletes, creates and attach calls declare checked exceptions that callers must
 * handle.
 */
public interface TestService {

    /**
     * CRUD - Create
     */
    public Long create(Map<String, Object> attributes) throws Exception;

    /**
     * CRUD - Update
     */
    public void update(Long testId, Map<String, Object> attributes) throws Exception;

    /**
     * CRUD - Delete
     */
    public int delete(Project project, List<Long> testIds) throws Exception;
    /**
     * Convenience for a single id; the int result of the list overload is returned unchanged.
     */
    public default int delete(Project project, long testId) throws Exception {
        // The primitive long is autoboxed to Long to fit the List<Long> parameter, and the list is
        // immutable.
        return delete(project, Collections.singletonList(testId));
    }

    /**
     * CRUD - Delete
     */
    public int delete(List<Long> testIds) throws Exception;

    /**
     * Attaches a report file to a test.
     */
    public Attachment attachFile(Long testId, String reportFileType, MultipartFile file, String filenameToOpen) throws IOException;

    /**
     * Attaches a report file to a test of the given project.
     */
    public Attachment attachFile(Project project, Long testId, String reportFileType, MultipartFile file, String filenameToOpen) throws IOException;

    /**
     * Creates Attachments with MultiPartFiles for the given test.
     */
    public TestAttachments attachFiles(Project project, Long testId, List<MultipartFile> files, String attachmentType,
                                       String filenameToOpen) throws IOException;


    /**
     * CRUD - Read
     */
    public TestAndKeyValues getTestAndKeyValuesById(Long testId);
    
    /**
     * CRUD - Read by test id and project name
     */
    public TestAndKeyValues getTestAndKeyValuesByIdAndProjectName(Long testId, String projectName);

    /**
     * CRUD - Read by test Id
     */
    public TestAttachments getTestAttachmentsByTestId(Long testId);

    /**
     * CRUD - Read TestAttachments by testId and ProjectName
     */
    @Deprecated
    public TestAttachments getTestAttachmentsByTestIdAndProjectName(Long testId, String projectName);

    /**
     * CRUD - Read TestAttachments by testId and Project
     */
    public TestAttachments getTestAttachmentsByTestIdAndProject(Long testId, Project project);

    /**
     * CRUD - Read
     */
    public DataResponse listTests(TestsRequest testRequest);

    /**
     * CRUD - Read
     */
    public DataResponse distinctKeyValuesTests(TestsRequest testRequest);

    /**
     * Lists tests grouped as requested.
     */
    public DataResponse groupedTests(GroupedTestsRequest testRequest);


    /**
     * Export test data in CSV format.
     */
    public File toCsv(TestsRequest testRequest) throws IOException;
    
    /**
     * Add test data/session reports
     */
    public List<Long> addTestData(long projectId, long testId, List<TestDataItemDto> testDataList, List<MultipartFile> files) throws Exception;

    /**
     * List test data items for selected test id and project
     */
    public DataResponse listTestData(long projectId, long testId, DataRequest dataRequest);
}
