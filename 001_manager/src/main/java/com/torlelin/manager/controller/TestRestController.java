/*
 * Exposes the test endpoints under /api/tests: creating and updating tests from free-form JSON
 * maps, attaching uploaded files, fetching one test with its key values and attachments, listing,
 * grouping, exporting to CSV and deleting. Nearly all work is handed to TestService, while
 * ProjectService supplies the currently selected project whenever a request does not name one. The
 * single-test read combines three lookups (the test with its key values, a count of its data items
 * and its attachments) into one TestInfo. The CSV export writes a temporary file from the service
 * straight to the servlet response and then deletes it.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.entities.client.AttachmentInfo;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.client.GroupedTestsRequest;
import com.torlelin.manager.entities.client.TestAndKeyValues;
import com.torlelin.manager.entities.client.TestInfo;
import com.torlelin.manager.entities.client.TestsRequest;
import com.torlelin.manager.entities.server.Attachment;
import com.torlelin.manager.entities.server.Test;
import com.torlelin.manager.entities.server.TestAttachments;
import com.torlelin.manager.repository.interfaces.TestDataItemRepository;
import com.torlelin.manager.service.interfaces.ProjectService;
import com.torlelin.manager.service.interfaces.TestService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/tests")
public class TestRestController {
    /**
     * Logger named after the runtime class, used for the debug trace of each create, update and
     * attach call.
     */
    private final Logger log = Logger.getLogger(getClass());

    @Autowired
    private HttpServletRequest request;

    @Autowired
    private TestService testService;

    @Autowired
    private ProjectService projectService;

    /**
     * Spring injects a proxy bound to the current request, so exportToCsv writes to the caller's
     * own response even though this controller is a singleton.
     */
    @Autowired
    private HttpServletResponse response;

    @Autowired
    private TestDataItemRepository testDataItemRepository;

    @RequestMapping(value = "/json", method = RequestMethod.POST)
    public String createTestFromJsonInRequestBody(@RequestBody Map<String, Object> inputKeyValuesMap) throws Exception {
        // A copy is taken before create so the logged map shows the request as received, even if
        // the service changes the map it is given.
        Map<String, Object> original = new HashMap<>(inputKeyValuesMap);
        log.debug("Received: POST /json: \n" + original);
        Long id = testService.create(inputKeyValuesMap);
        log.debug("Completed: POST /json: inputKeyValuesMap:" + id + "\n" + original);
        // The id is returned as plain text; string concatenation would yield "null" if the service
        // returned no id.
        return "" + id;
    }

    /**
     * JSON reply for /json/project, pairing the new test id with the name and id of the project
     * selected at the time of the reply. It is serialized through its getters.
     */
    public static class TestWithProjectResponse {
        private Long testId;
        private String project;
        private Long projectId;

        public TestWithProjectResponse(Long testId, String project, Long projectId) {
            this.testId = testId;
            this.project = project;
            this.projectId = projectId;
        }

        public Long getTestId() {
            return testId;
        }

        public String getProject() {
            return project;
        }

        public Long getProjectId() {
            return projectId;
        }
    }

    @RequestMapping(value = "/json/project", method = RequestMethod.POST)
    public TestWithProjectResponse createTest(@RequestBody Map<String, Object> inputKeyValuesMap) throws Exception {
        Map<String, Object> original = new HashMap<>(inputKeyValuesMap);
        log.debug("Received: POST /json/project with inputKeyValuesMap: " + original);
        Long id = testService.create(inputKeyValuesMap);
        log.debug("Completed: POST /json/project: inputKeyValuesMap:" + id + " " + original);
        // Project name and id come from the selected project, not from anything in the request
        // body.
        return new TestWithProjectResponse(id, projectService.getSelectedProjectName(), projectService.getSelectedProjectId());
    }

    @RequestMapping(value = "/json/{id}", method = RequestMethod.PUT)
    public void updateTestFromJsonInRequestBody(@PathVariable Long id,
                                                @RequestBody Map<String, Object> inputKeyValuesMap) throws Exception {
        log.debug("Received: PUT /json/" + id + ": inputKeyValuesMap:\n" + inputKeyValuesMap);
        testService.update(id, inputKeyValuesMap);
        log.debug("Completed: PUT /json/" + id + ": inputKeyValuesMap:\n" + inputKeyValuesMap);
    }

    @RequestMapping(value = {"/file/{id}/{type}",
                             "/file/{id}/{type}/{filenameToOpen}"}, method = RequestMethod.PUT)
    public void addAttachmentFile(@PathVariable Long id, @PathVariable String type, @PathVariable Optional<String> filenameToOpen,
                                  @RequestParam("file") MultipartFile file) throws IOException {
        // The path variable is present only for the three-segment route; on the two-segment route
        // the filename passed on is null.
        String optionalFilenameToOpen = filenameToOpen.isPresent() ? filenameToOpen.get(): null;
        log.debug("Received: PUT /file/" + id + "/" + type + "/" + optionalFilenameToOpen);
        if (optionalFilenameToOpen != null) {
            // A supplied filename is only logged as a warning; the attachment is still stored with
            // it.
            log.warn("Some client sent optionalFilenameToOpen: " + optionalFilenameToOpen);
        }
        testService.attachFile(id, type, file, optionalFilenameToOpen);
        log.debug("Completed: PUT /file/" + id + "/" + type + "/" + optionalFilenameToOpen);
    }

    @RequestMapping(value = "{id}", method = RequestMethod.GET)
    public TestInfo getTestById(@PathVariable Long id) {
        log.info("getTestById called. Test id: " + id);
        // Passing a null project name makes the shared lookup fall back to the selected project.
        return getTestByIdAndProjectName(id, null);
    }

    @RequestMapping(value = "{id}/project/{projectName}", method = RequestMethod.GET)
    public TestInfo getTestByIdAndProjectName(@PathVariable Long id, @PathVariable String projectName) {
        log.info("getTestByIdAndProjectName called. Test id: " + id + " Project name: " + projectName);
        if (projectName == null) {
            projectName = projectService.getSelectedProjectName();
        }
        // Access is checked before any test data is read; its result is not examined, so only an
        // exception from it would stop the request.
        projectService.canAccessProject(projectName);
        TestAndKeyValues testAndKeyValues = testService.getTestAndKeyValuesByIdAndProjectName(id, projectName);
        Test test = testAndKeyValues.getTest();
        TestInfo testInfo = new TestInfo(test.getId(), test.getName(), test.getStartTime(),
                                         test.getDuration(), test.getStatus(), test.getSuccess(), null,
                                         testAndKeyValues.getKeyValues(), null);

        // The project is looked up by name again only to get its id; any data item stored for this
        // project and test marks the test as having a report.
        long testDataItemCount = testDataItemRepository.countByProjectIdAndTestId(projectService.findByName(projectName).getId(), id);
        if (testDataItemCount > 0) {
            testInfo.setReport(true);
        }

        TestAttachments testAttachments = testService.getTestAttachmentsByTestIdAndProjectName(id, projectName);
        if (testAttachments != null && testAttachments.getAttachments() != null) {
            List<AttachmentInfo> attachmentInfoList = new ArrayList<>();
            for (Attachment attachment: testAttachments.getAttachments()) {
                // Attachments whose type is not flagged as belonging to the test are left out of
                // the reply.
                if (!attachment.getType().isBelongToTest()) continue;
                String filePath = attachment.getFilePath();
                // In case we have a full file path we want to remove the "/" or "\" at the beginning
                if (filePath.startsWith("/") || filePath.startsWith("\\")) {
                    // For example "/a/b.png" becomes "a/b.png", so the URL below is
                    // "/attachments/a/b.png" without a doubled slash.
                    filePath = filePath.substring(1);
                }
                attachmentInfoList.add(
                        new AttachmentInfo(attachment.getId(), "/attachments/" + filePath, attachment.getFilenameToOpen(),
                                           attachment.getType().toString().toLowerCase(), attachment.getSize()));
            }
            // The list is set only when at least one attachment passed the filter, so otherwise
            // the field keeps the null given to the constructor.
            if (attachmentInfoList.size() > 0) {
                testInfo.setTestAttachments(attachmentInfoList);
            }
        }

        return testInfo;
    }

    @RequestMapping(value = "/list", method = RequestMethod.POST)
    public DataResponse listTests(@RequestBody TestsRequest request) {
        return testService.listTests(request);
    }

    @RequestMapping(value = "/distinct", method = RequestMethod.POST)
    public DataResponse distinctKeyValuesTests(@RequestBody TestsRequest request) {
        return testService.distinctKeyValuesTests(request);
    }

    @RequestMapping(value = "/grouped", method = RequestMethod.POST)
    public DataResponse groupedTests(@RequestBody GroupedTestsRequest request) {
        return testService.groupedTests(request);
    }

    /**
     * A GET endpoint, so the filter travels as a string in the "request" query parameter and is
     * parsed by TestsRequest.fromString.
     */
    @RequestMapping(value = "/csv", method = RequestMethod.GET)
    public void exportToCsv(@RequestParam("request") String request) throws IOException {

        TestsRequest testsRequest = TestsRequest.fromString(request);
        File csvFile = testService.toCsv(testsRequest);


        // The name takes the form tests_<selected project id>_yyyyMMdd_HHmmss.csv, stamped with
        // the server's current local time.
        String csvName = String.format("tests_%d_%s.csv",
                projectService.getSelectedProjectId(),
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
        );
        response.setContentType("application/octet-stream");
        // Content type and length must be set before the body is written; the length is the
        // temporary file's size in bytes.
        response.setContentLength((int) csvFile.length());
        response.setHeader("Content-Disposition", "attachment; filename=" + csvName);

        OutputStream out = response.getOutputStream();
        // Only the file stream is closed here; the servlet output stream is left to the container.
        try (InputStream in = new FileInputStream(csvFile)) {
            StreamUtils.copy(in, out);
        }

        out.flush();

        // The temporary file made by toCsv is removed once its bytes have been sent.
        csvFile.delete();
    }

    @PostMapping("/delete")
    public void delete(@RequestBody List<Long> testIds) throws Exception {
        testService.delete(testIds);
    }
}
