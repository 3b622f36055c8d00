/*
 * Manages test reports. Incoming key-value maps are normalized and then stored as tests. Uploaded
 * files are saved under a per-project, per-day upload folder, with zip archives unpacked, and
 * recorded as attachments while the test and project size counters are updated. Per-test data
 * items are recorded and listed: device-log records are loaded, filtered, sorted and paged in
 * memory, and other items are queried through the repository. Tests are deleted together with
 * their dependent rows. Most public methods either act on the project passed in or resolve the
 * currently selected project through projectService.
 */
package com.torlelin.manager.service.impl;

import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.client.GroupedTestsRequest;
import com.torlelin.manager.entities.client.TestAndKeyValues;
import com.torlelin.manager.entities.client.TestDataItemDto;
import com.torlelin.manager.entities.client.TestsRequest;
import com.torlelin.manager.entities.server.Attachment;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.Test;
import com.torlelin.manager.entities.server.TestAttachments;
import com.torlelin.manager.entities.server.TestDataItem;
import com.torlelin.manager.repository.interfaces.AttachmentRepository;
import com.torlelin.manager.repository.interfaces.KeyRepository;
import com.torlelin.manager.repository.interfaces.ProjectRepository;
import com.torlelin.manager.repository.interfaces.TestAttachmentsRepository;
import com.torlelin.manager.repository.interfaces.TestDataItemRepository;
import com.torlelin.manager.repository.interfaces.TestRepository;
import com.torlelin.manager.repository.interfaces.TestTransactionRepository;
import com.torlelin.manager.service.interfaces.ProjectService;
import com.torlelin.manager.service.interfaces.TestService;
import com.torlelin.manager.utils.FileUtils;
import com.torlelin.manager.utils.PropertiesReader;
import com.torlelin.manager.utils.QueryUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service("TestService")
public class TestServiceImpl implements TestService {

    private final Logger log = LoggerFactory.getLogger(TestServiceImpl.class);
    @Autowired private TestRepository testRepository;
    @Autowired private TestAttachmentsRepository testAttachmentsRepository;
    @Autowired private AttachmentRepository attachmentRepository;
    @Autowired private ProjectRepository projectRepository;
    /**
     * Injected as a lazy proxy, so the ProjectService bean is resolved on its first use rather
     * than when this service is built.
     */
    @Lazy
    @Autowired private ProjectService projectService;
    @Autowired private TestDataItemRepository testDataItemRepository;
    @Autowired private KeyRepository keyRepository;
    @Autowired private UserServiceImpl userService;
    @Autowired private DeviceLogServiceImp deviceLogService;
    @Autowired private TestTransactionRepository testTransactionRepository;


    /**
     * Request-side property name for a data item's timestamp; device-log records hold the same
     * value under "ts", so filters and sorts on this name are rewritten before they are applied to
     * those records.
     */
    private static final String ORIGINAL_TS = "originalTimestamp";

    /**
     * Result of storing one uploaded file: the path relative to the upload root, the stored size
     * in bytes (a whole folder's size for an unpacked zip), and the file to open inside it.
     */
    class FileInfo {
        /**
         * path MUST start with "/" when returned from saveFileAndUnzipIfNeeded().
         */
        String path;
        Long size;
        String filenameToOpen;

        public FileInfo(String path, Long size, String filenameToOpen) {
            this.path = path;
            this.size = size;
            this.filenameToOpen = filenameToOpen;
        }

        public String getPath() {
            return path;
        }

        public Long getSize() {
            return size;
        }

        public String getFilenameToOpen() {
            return filenameToOpen;
        }
    }

    /**
     * Create a test.
     * assumed that validation of parms is done by the caller
     *
     * @param name          test name
     * @param startTime     test start time
     * @param duration      test duration in milliseconds
     * @param status        test status
     * @param parametersMap the parameters of this test, mapped as [key]=value, to be parse through.
     * @return test id
     */
    private long createTest(String name, Date startTime, Long duration, String status,
                            Map<String, String> parametersMap) {
        //create the test
        Test test = new Test(name, startTime, duration, status);
        return testRepository.createTest(test, parametersMap);
    }

    /**
     * Update a test
     * assumed that validation of parms is done by the caller
     *
     * @param testId        test id to update
     * @param name          test name
     * @param startTime     test start time
     * @param duration      test duration in milliseconds
     * @param status        test status
     * @param parametersMap the parameters of this test, mapped as [key]=value, to be parse through.
     */
    private void updateTest(Long testId, String name, Date startTime, Long duration, String status,
                            Map<String, String> parametersMap) {
        log.debug("updateTest(testId:{}, name:{}, startTime:{}, duration:{}, status:{}, \n\tparametersMap:{})",
                testId, name, startTime, duration, status, parametersMap);
        // The existing row is loaded first so that only the non-null arguments overwrite its
        // fields; a null argument keeps the stored value.
        Test test = testRepository.getTestById(testId);
        if (test == null) {
            throw new RuntimeException("Failed to update test. No test could be found with id " + testId);
        }
        if (name != null) {
            test.setName(name);
        }
        if (startTime != null) {
            test.setStartTime(startTime);
        }
        if (duration != null) {
            test.setDuration(duration);
        }
        if (status != null) {
            test.setStatus(status);
        }
        // The merged entity and the raw parameter map are passed together, so key-values are
        // handled by the repository and not here.
        testRepository.updateTest(testId, test, parametersMap);
    }

    private String unzipFile(MultipartFile file, boolean shouldDeleteZipFile) throws IOException {
        // The zip is first copied into the current project/day folder and unpacked beside it, so
        // the archive and its folder share a parent directory.
        String destFolderPath = getDestFolderPath();
        String copiedFile = FileUtils.copyMultipartFileToFileSystem(file, destFolderPath);
        // The unpack folder is the copied file's path with a trailing zip extension removed. For
        // example, a copy stored as report.zip unpacks into a folder named report next to it.
        String unzipFolderName = copiedFile.replaceFirst(".zip$", ""); // TODO: should check that a zip file name ends with .zip
        FileUtils.unzip(copiedFile, unzipFolderName, false);
        if (shouldDeleteZipFile) {
            File zipFile = new File(copiedFile);
            zipFile.delete();
        }
        return unzipFolderName;
    }

    /**
     * Pulls the core test fields out of the sanitized map and applies defaults: a blank name
     * becomes "Untitled Report", a missing start time becomes the current time, and a blank status
     * becomes the configured default status. Every field left in the map becomes a string
     * key-value of the new test.
     */
    @Transactional
    @Override
    public Long create(Map<String, Object> inputKeyValuesMap) throws Exception {
        log.debug("create(inputKeyValuesMap:{})", inputKeyValuesMap);
        Map<String, Object> sanitized = sanitizeInputValues(inputKeyValuesMap);

        String name = (String) sanitized.remove("name");
        if (StringUtils.isBlank(name)) {
            name = "Untitled Report";
        }

        Date startTime = (Date) sanitized.remove("start_time");
        if (startTime == null) {
            startTime = new Date();
        }

        // The cast holds because sanitizeInputValues either converts duration to a Long or removes
        // it; a missing duration stays null.
        Long duration = (Long) sanitized.remove("duration");

        String status = (String) sanitized.remove("status");
        if (StringUtils.isBlank(status)) {
            status = PropertiesReader.testDefaultStatus;
        }
        // The Test derives its status code and success from status; they are no key-values.
        sanitized.remove("status_code");
        sanitized.remove("success");

        // Rest of sanitized values are key-values
        Map<String, String> keys = new HashMap<>();
        // Every remaining value is stored via toString(); a null value stays null.
        sanitized.forEach((k, v) -> keys.put(k, v == null ? null : v.toString()));

        //create the test
        Test test = new Test(name, startTime, duration, status);
        return testRepository.createTest(test, keys);
    }

    @Transactional
    @Override
    public void update(Long testId, Map<String, Object> inputKeyValuesMap) throws Exception {
        log.debug("update(testId:{}, inputKeyValuesMap:{})", testId, inputKeyValuesMap);
        // Unlike create, the whole sanitized map is handed to the repository, including the
        // derived status_code and success entries.
        testRepository.updateTest(testId, sanitizeInputValues(inputKeyValuesMap));
    }

    /**
     * Tries each pattern in turn and returns the first successful parse. A string made only of
     * digits is then read as epoch milliseconds, so "1500" becomes 1.5 seconds past the epoch.
     * Returns null and logs a warning when nothing matches.
     */
    private Date parseStartDate(String value) {

        // New SimpleDateFormat instances are built on every call, so no formatter state is shared
        // between concurrent callers.
        SimpleDateFormat[] sdfs = {
                new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.ENGLISH),
                // "ThreadInfo [start_time=[Thu May 03 16:47:00 PDT 2018]"
                new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.ENGLISH)
        };
        // Strict parsing makes an out-of-range field fail instead of rolling over into the next
        // unit, so the next pattern gets its turn.
        Arrays.stream(sdfs).forEach(sdf -> sdf.setLenient(false));

        for (SimpleDateFormat sdf : sdfs) {
            try {
                return sdf.parse(value);
            } catch (ParseException ignore) {
            }
        }
        // Checked only after both patterns fail, so a digits-only string is never handed to
        // Long.parseLong before the formats have been tried.
        if (value.matches("\\d+")) {
            return new Date(Long.parseLong(value));
        }
        log.warn("Unable to parse startTime: \"{}\".", value);
        return null;

    }

    /**
     * Clean fields before storing into DB.
     */
    private Map<String, Object> sanitizeInputValues(Map<String, Object> inputValues) {
        // Works on a copy, so the caller's map is never changed. Each check below reads the
        // original input, while the removals and renames apply to the copy.
        Map<String, Object> result = new HashMap<>(inputValues);

        Object value = inputValues.get("name");
        if (value != null) {
            result.put("name", QueryUtils.truncateValue(value.toString(), 255));
        }

        // Either spelling of the start time is accepted. A non-Date value is parsed and always
        // stored under "start_time". If it cannot be parsed, the field is dropped entirely rather
        // than kept as text.
        String key = inputValues.containsKey("startTime") ? "startTime" : "start_time";
        value = inputValues.get(key);
        // A value that is already a Date is kept as is, under whichever key it arrived with.
        if (value != null && !(value instanceof Date)) {
            Date startDate = parseStartDate(value.toString());
            result.remove(key);
            if (startDate != null) {
                result.put("start_time", startDate);
            }
        }

        value = inputValues.get("duration");
        // Long values pass through unchanged. Other types, JSON's Integer among them, are parsed,
        // and a parse failure removes the field rather than failing the request.
        if (value != null && !(value instanceof Long)) {
            try {
                Long duration = Long.parseLong(value.toString());
                result.put("duration", duration);
            } catch (Exception e) {
                result.remove("duration");
                log.warn("Could not parse duration field to accepted format");
            }
        }

        // Renames the input keys that collide with fields the system fills in itself, so they
        // survive as ordinary key-values. For example, {"success": true} becomes {"success_":
        // true}. This renaming must run before the status block below, or that block's own
        // "success" would be renamed too.
        for (String field: new String[]{"success", "create_time", "attachment_count", "has_attachment"}) {
            if (result.containsKey(field)) {
                value = result.remove(field);
                result.put(field + '_', value);
            }
        }

        // The status string is mapped to a code, and the stored status is replaced by the
        // canonical name for that code. success is true only when the code is the passed code, so
        // a client's own success flag never decides the stored one.
        value = inputValues.get("status");
        if (value != null) {
            int statusCode = Test.statusStr2Code(value.toString());
            result.put("status_code", statusCode);
            result.put("status", Test.STATUS_NAMES[statusCode]);
            result.put("success", statusCode == Test.STATUS_PASSED_CODE);
        }

        // Keys with the "seetest:" prefix are removed through the iterator, which is the only way
        // to drop entries while walking the map. They are also gathered into one debug line.
        StringBuilder sb = new StringBuilder();
        for (Iterator<Map.Entry<String, Object>> i = result.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Object> e = i.next();
            if (e.getKey().startsWith("seetest:")) {
                sb.append('\n').append(String.format("%s=[%s]", e.getKey(), e.getValue()));
                i.remove();
            }
        }
        if (sb.length() > 0) {
            log.debug("Dropped keys: {}", sb);
        }

        return result;
    }

    /**
     * Offset abs path from upload dir path.
     */
    private static String getRelativePathFromAbsolutePath(String absolutePath, String baseFolder) {
        // Resolving baseFolder to its absolute form lets a relative configured upload path match
        // the absolute paths produced by the file copies.
        File uploadDirectory = new File(baseFolder);
        String uploadDirectoryAbsolutePath = uploadDirectory.getAbsolutePath();
        // Every occurrence of the base path is removed, so "/data/up/7/day/a.html" with base
        // "/data/up" yields "/7/day/a.html". A path that does not contain the base comes back
        // unchanged.
        return absolutePath.replace(uploadDirectoryAbsolutePath, "");
    }

    /**
     * For type "zip", the upload is unpacked, filenameToOpen defaults to "index.html", and the
     * size is that of the whole unpacked folder. For any other type, the file is copied as is and
     * its own length is used. The returned FileInfo carries the filenameToOpen that was actually
     * applied, which for a zip may be the default.
     */
    FileInfo saveFileAndUnzipIfNeeded(MultipartFile file, String type, String filenameToOpen) throws IOException {
        String absoluteFilePath = null;
        Long size = null;
        // If archive we unzip and update the report path.
        if ("zip".equalsIgnoreCase(type)) {

            if (filenameToOpen == null) {
                filenameToOpen = "index.html";
            }
            String folderAbsolutePath = unzipFile(file, PropertiesReader.shouldDeleteZipFileAfterUnzip);
            // Both paths are made canonical before comparing them, so "..", "." and links are
            // resolved. A filenameToOpen such as "../x.html" resolves outside the unpack folder
            // and is rejected with IllegalArgumentException.
            File unzipFolder = new File(folderAbsolutePath).getCanonicalFile();
            File fileToOpen = new File(folderAbsolutePath, filenameToOpen).getCanonicalFile();
            if (!fileToOpen.toPath().startsWith(unzipFolder.toPath())) {
                throw new IllegalArgumentException(String.format("Invalid filenameToOpen: \"%s\".", filenameToOpen));
            }
            // If neither the requested file nor index.pdf exists, the path still points at the
            // requested name; only the index.pdf fallback is checked here.
            absoluteFilePath = folderAbsolutePath + File.separator + filenameToOpen;
            if (!new File(absoluteFilePath).exists()) {
                // Fall back to index.pdf when the requested file is missing
                String alternateIndex = folderAbsolutePath + File.separator + "index.pdf";
                if (new File(alternateIndex).exists()) {
                    absoluteFilePath = alternateIndex;
                }
            }
            // The size is taken from the unpacked folder rather than the uploaded archive, so it
            // counts the bytes stored after unpacking.
            size = FileUtils.getFolderSize(Paths.get(folderAbsolutePath));
        } else {
            absoluteFilePath = FileUtils.copyMultipartFileToFileSystem(file, getDestFolderPath());
            size = new File(absoluteFilePath).length();
        }
        return new FileInfo(getRelativePathFromAbsolutePath(absoluteFilePath, PropertiesReader.reportsUploadDirPath),
                size,
                filenameToOpen);
    }

    /**
     * Saves each file and builds one Attachment per stored file. All attachments are saved in a
     * single call, and the byte total is added to both the test and the project. A null or empty
     * list, or a list whose files were all skipped, returns an empty TestAttachments and writes
     * nothing.
     */
    @Transactional
    @Override
    public TestAttachments attachFiles(Project project, Long testId, List<MultipartFile> files, String type, String filenameToOpen) throws IOException {

        // TODO: should validate that type correspond to the files/folder content type. i.e. if we get type zip it should be a zip file.
        if (files == null || files.isEmpty()) {
            log.trace("Files is null or empty, projectId:{}, testId:{}, type:{}", project == null? null : project.getId(), testId, type);
            return new TestAttachments();
        }
        List<Attachment> attachments = new ArrayList<>();

        int attachmentCount = 0;
        int skipCount = 0;
        long filesSize = 0L;
        // One type applies to every file in the call, so skipCount ends up either 0 or equal to
        // attachmentCount. Either all files count toward the test's attachment count or none do,
        // while filesSize is always added in full.
        Attachment.Type attachmentType = Attachment.Type.convertFromString(type);
        for (MultipartFile file : files) {
            // for empty zip i log and continue
            if ("zip".equals(type) && file.getSize() == 22) {
                log.warn("Empty zip, projectId:{}, testId:{}, file:\"{}\"", project == null ? null :project.getId(), testId, file.getOriginalFilename());
                continue;
            }
            // save file to FS
            String originalFileName  = Paths.get(file.getOriginalFilename()).getFileName().toString();
            FileInfo fileInfo = saveFileAndUnzipIfNeeded(file, type, filenameToOpen);
            Attachment attachment = new Attachment(project, testId, fileInfo.getPath(), fileInfo.getFilenameToOpen(), attachmentType, originalFileName, fileInfo.getSize());
            attachments.add(attachment);
            attachmentCount++;
            filesSize += fileInfo.getSize();
            if (!attachmentType.isBelongToTest()) {
                skipCount++;
            }
        }

        // Reached when every file was an empty zip. Returning here avoids saving an empty batch
        // and updating the counters with zeros.
        if (attachmentCount == 0) {
            log.warn("Nothing attached, projectId:{}, testId:{}, type:{}", project == null ? null :project.getId(), testId, type);
            return new TestAttachments();
        }

        // Create attached file record
        Iterable<Attachment> savedAttachments = attachmentRepository.save(attachments);

        // Update test attachments_count & attachments_size
        testRepository.updateAttachmentCountAndSize(project.getId(), testId, attachmentCount - skipCount, filesSize);
        // The project total grows by every stored byte, including files whose type does not count
        // toward the test.
        projectService.updateAttachmentSize(project.getId(), filesSize);

        // Built from the saved entities, so the attachments carry the ids assigned on save, which
        // addTestData relies on.
        TestAttachments result = new TestAttachments();
        result.setProject(project);
        result.setTestId(testId);
        result.setSize(filesSize);
        savedAttachments.forEach(result.getAttachments()::add);
        return result;
    }

    @Deprecated
    @Transactional
    @Override
    public Attachment attachFile(Long testId, String type, MultipartFile file, String filenameToOpen) throws IOException {
        List<MultipartFile> files = new ArrayList<>();
        files.add(file);
        // assumed that the file is unique, so we return the first and only attachment, or null
        // when it was skipped (an empty zip)
        TestAttachments result = attachFiles(projectService.getSelectedProject().get(), testId, files, type, filenameToOpen);
        // Yields null instead of failing when the single file was skipped as an empty zip.
        return result.getAttachments().isEmpty() ? null : result.getAttachments().get(0);
    }

    @Deprecated
    @Transactional
    @Override
    public Attachment attachFile(Project project, Long testId, String type, MultipartFile file, String filenameToOpen) throws IOException {
        // Delegates to the overload above, which resolves the project from the current selection;
        // the project argument is not passed on.
        return attachFile(testId, type, file, filenameToOpen);
    }


    @Override
    public TestAndKeyValues getTestAndKeyValuesById(Long id) {
        return testRepository.getTestAndKeyValuesById(id);
    }

    @Override
    public TestAndKeyValues getTestAndKeyValuesByIdAndProjectName(Long id, String projectName) {
        return testRepository.getTestAndKeyValuesByIdAndProjectName(id, projectName);
    }

    /**
     * Get test attachments file paths.
     * Create TestAttachments from Attachment objects, if post execution data exists but not converted to TestAttachments yet.
     * Although can happen that same test have 2 TestAttachments objects in DB,
     * (i.e. and old one from older executions and new one from the latest)
     * this can eventually be fixed just by deleting the old TestAttachments object manually from DB.
     *
     * @param project
     * @param testId
     * @return TestAttachments or null if no attachments exists for this test
     */
    private TestAttachments getTestAttachmentsByTestId(Project project, Long testId) {
        // A stored TestAttachments row takes precedence. Only when none exists are the loose
        // Attachment rows for the test gathered into a new, unsaved TestAttachments.
        TestAttachments testAttachments = testAttachmentsRepository.findByTestIdAndProject(testId, project);
        if (testAttachments == null) {
            List<Attachment> attachments = attachmentRepository.findByProjectAndTestId(project, testId);
            if (!attachments.isEmpty()) {
                Test test = testRepository.getTestById(testId); // TODO: Can store attachment size on Attachments table
                testAttachments = new TestAttachments();
                testAttachments.setProject(project);
                testAttachments.setTestId(testId);
                // The size comes from the test's own attachments-size counter, the one attachFiles
                // updates, rather than being summed from the attachments.
                testAttachments.setSize(test.getAttachmentsSize());
                testAttachments.setAttachments(attachments);
            }
        }
        return testAttachments;
    }

    /**
     * @param testId
     * @return TestAttachments or null if no attachments exists for this test
     */
    @Override
    public TestAttachments getTestAttachmentsByTestId(Long testId) {
        // Resolves the selected project first; the Optional's get() throws if no project is
        // selected.
        return getTestAttachmentsByTestId(projectService.getSelectedProject().get(), testId);
    }

    /**
     * @param testId
     * @param projectName
     * @return TestAttachments or null if no attachments exists for this test
     */
    @Override
    public TestAttachments getTestAttachmentsByTestIdAndProjectName(Long testId, String projectName) {
        // The project is looked up by name, and the result is passed on as it is returned.
        Project project = projectService.findByName(projectName);
        return getTestAttachmentsByTestId(project, testId);
    }

    /**
     * @param testId
     * @param project
     * @return TestAttachments or null if no attachments exists for this test
     */
    @Override
    public TestAttachments getTestAttachmentsByTestIdAndProject(Long testId, Project project) {
        return getTestAttachmentsByTestId(project, testId);
    }

    /**
     * Falls back to "unknown_date" if formatting throws, so uploads still get a folder name. A new
     * formatter is created on each call.
     */
    private static String getCurrentDateAsString() {
        String date = "unknown_date";
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        } catch (Throwable t) {
        }
        return date;
    }

    /**
     * Builds {upload root}/{selected project id}/{yyyy-MM-dd} and creates any missing directories.
     * Files stored on the same day for the same selected project share one folder.
     */
    private String getDestFolderPath() {
        // By date
        String destFolderPath = PropertiesReader.reportsUploadDirPath +
                File.separator +
                projectService.getSelectedProjectId() + // ${reports_upload_path}/{projectId}/{date}
                File.separator +
                getCurrentDateAsString();
        File destFolderFile = new File(destFolderPath);
        if (!destFolderFile.exists()) {
            destFolderFile.mkdirs();
        }
        return destFolderPath;
    }

    @Override
    public DataResponse listTests(TestsRequest request) {
        return testRepository.listTests(request);
    }

    @Override
    public DataResponse distinctKeyValuesTests(TestsRequest request) {
        return testRepository.distinctKeyValuesTests(request);
    }

    @Override
    public DataResponse groupedTests(GroupedTestsRequest request) {
        return testRepository.groupedTests(request);
    }

    @Override
    public File toCsv(TestsRequest request) throws IOException {
        return testRepository.toCsv(request);
    }

    /**
     * Checks access, then requires a one-to-one match between the file names in the items and the
     * uploaded file names. Next it stores the files as DATA_ITEM attachments and saves one
     * TestDataItem per item, linked to its attachment when a file name is given. Returns the saved
     * item ids in input order; items must not be null, and files must not be null.
     */
    @Transactional
    @Override
    public List<Long> addTestData(long projectId, long testId, List<TestDataItemDto> items, List<MultipartFile> files) throws Exception {
        log.trace("Items received: {}", items);
        Objects.requireNonNull(items);

        Project project = projectService.findById(projectId);
        // TODO: move next line to AOP filter.
        projectService.canAccessProject(project);

        // Device-log items are refused outright, and nothing is stored when any item carries that
        // channel.
        if (items.stream().anyMatch(TestDataItemDto::isDeviceLog)) {
            throw new IllegalArgumentException("Adding records with channel == DEVICE_LOG is no longer valid.");
        }

        List<String> fileNames = files.stream().map(MultipartFile::getOriginalFilename).collect(Collectors.toList());

        // All file entries in items should be found in files and saved as attachments.
        items.forEach(td -> {
            // Items without a file name are allowed; only a named file that has no upload with
            // that exact original name fails the whole call.
            if (td.getFileName() != null && !fileNames.contains(td.getFileName())) {
                throw new IllegalArgumentException(String.format("\"%s\" not found in files, projectId:%d, testId:%d.",
                        td.getFileName(), projectId, testId));
            }
        });

        // If file is in attachment folder, must have an entry in items.
        fileNames.forEach(
                fn -> {
                    // The reverse check: an uploaded file that no item names also fails the call.
                    // These checks run before anything is stored, so a mismatch leaves no files
                    // behind.
                    if (items.stream().filter(td -> td.getFileName() != null).noneMatch(td -> fn.equals(td.getFileName())))
                        throw new IllegalArgumentException(String.format("\"%s\" not found in items, projectId:%d, testId:%d.",
                                fn, projectId, testId));
                }
        );

        ObjectMapper objectMapper = new ObjectMapper();
        List<Long> result = new ArrayList<>();

        // null is passed for filenameToOpen. This only matters for zip uploads, and these uploads
        // are typed as DATA_ITEM.
        TestAttachments testAttachments = attachFiles(project, testId, files, Attachment.Type.DATA_ITEM.getName(), null);

        for (TestDataItemDto item : items) {
            TestDataItem testDataItem = new TestDataItem();
            testDataItem.setProjectId(projectId);
            testDataItem.setTestId(testId);
            testDataItem.setChannel(item.getChannel());
            testDataItem.setEntityId(item.getEntityId());
            testDataItem.setOriginalTimestamp(item.getOriginalTimestamp());
            // The item's data is stored as its JSON serialization; an item without data keeps a
            // null data column.
            if (item.getData() != null) {
                String json = objectMapper.writeValueAsString(item.getData());
                testDataItem.setData(json);
            }

            Long attachmentId = null;
            String fileName = item.getFileName();
            if (fileName != null) {
                // When several saved attachments share the same original name, the one with the
                // highest id is linked. If none matches, a warning is logged and the item is saved
                // without an attachment.
                Attachment attachment = testAttachments.getAttachments().stream().filter(a -> a.getOriginalFileName().equals(fileName))
                        .max(Comparator.comparing(Attachment::getId)).orElse(null);
                if (attachment == null) {
                    log.warn("\"{}\" not found in test attachments id:{}, projectId:{}, testId:{}.",
                            fileName, testAttachments.getId(), projectId, testId);
                } else {
                    attachmentId = attachment.getId();
                }
            }

            testDataItem.setAttachmentId(attachmentId);

            // The saved entity is kept so that its generated id can be returned.
            testDataItem = testDataItemRepository.save(testDataItem);

            result.add(testDataItem.getId());
        }

        return result;
    }


    /**
     * Values that are not Comparable are treated as null. ObjectUtils.compare orders null before
     * any non-null value, so comparing null with 3 gives a negative result and two nulls compare
     * equal.
     */
    private int compareObjects(Object value1, Object value2) {
        Comparable comparable1 = value1 instanceof Comparable ? (Comparable) value1 : null;
        Comparable comparable2 = value2 instanceof Comparable ? (Comparable) value2 : null;

        return ObjectUtils.compare(comparable1, comparable2);
    }

    /**
     * Keeps a record only when it passes every filter item; the first failing item stops further
     * checks for that record. An empty filter list keeps every record.
     */
    private List<Map<String, Object>> filter(List<Map<String, Object>> records, List<DataRequest.FilterItem> filter) {
        List<Map<String, Object>> result = new ArrayList<>(records.size());
        for (Map<String, Object> record : records) {
            boolean add = true;
            for (DataRequest.FilterItem filterItem : filter) {
                Object recordValue = record.get(filterItem.getProperty());
                Object filterValue = filterItem.getValue();
                String operator = filterItem.getOperator();
                if (DataRequest.FilterItem.COMPARISON.contains(operator)) {
                    // The sign of the comparison selects which operators accept. For example, a
                    // record value of 5 against a filter value of 3 gives 1, so ">", ">=" and "<>"
                    // keep the record, while "=", "<" and "<=" drop it.
                    int compResult = Integer.signum(compareObjects(recordValue, filterValue));
                    switch (compResult) {
                        case -1:
                            add = ("<>".equals(operator) || "<".equals(operator) || "<=".equals(operator));
                            break;
                        case 0:
                            add = ("=".equals(operator) || ">=".equals(operator) || "<=".equals(operator));
                            break;
                        case 1:
                            add = ("<>".equals(operator) || ">".equals(operator) || ">=".equals(operator));
                            break;
                        default:
                            add = false;
                    }
                } else {
                    // Text operators drop records whose property is missing or null. Otherwise
                    // both sides are compared through toString(), with case taken into account.
                    add = recordValue != null;
                    if (add) {
                        String recordValueAsStr = recordValue.toString();
                        String filterValueAsStr = filterValue.toString();
                        switch (operator) {
                            case "contains":
                                add = recordValueAsStr.contains(filterValueAsStr);
                                break;
                            case "startswith":
                                add = recordValueAsStr.startsWith(filterValueAsStr);
                                break;
                            case "endswith":
                                add = recordValueAsStr.endsWith(filterValueAsStr);
                                break;
                            default:
                                add = false;
                        }
                    }
                }
                // Stopping at the first failed item avoids evaluating the remaining filters for a
                // record that is already excluded.
                if (!add) {
                    break;
                }
            }
            if (add) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Sorts a copy by the sort items in priority order, where a later item only breaks ties left
     * by earlier ones. For example, with a descending a and then an ascending b, the records
     * (a=1,b=2) and (a=1,b=1) tie on a and are then ordered with b=1 first.
     */
    private List<Map<String, Object>> sort(List<Map<String, Object>> records, List<DataRequest.SortItem> sort) {
        return records.stream().sorted((record1, record2) -> {
            int compResult = 0;
            for (DataRequest.SortItem sortItem: sort) {
                String property = sortItem.getProperty();
                // Negating the comparison reverses the order for a descending item. Nulls
                // therefore sort first when ascending and last when descending.
                compResult = compareObjects(record1.get(property), record2.get(property)) * (sortItem.isDescending() ? -1 : 1);
                if (compResult != 0) {
                    break;
                }
            }
            return compResult;
        }).collect(Collectors.toList());
    }

    /**
     * Turns the in-memory device-log records into TestDataItem objects on the DEVICE_LOG channel,
     * with the whole record serialized as the data JSON.
     */
    private List<TestDataItem> deviceLogsToTestDataItems(long projectId, long testId, List<Map<String, Object>> records) {
        if (records.isEmpty()) {
            return Collections.emptyList();
        }
        List<TestDataItem> result = new ArrayList<>(records.size());
        ObjectMapper objectMapper = new ObjectMapper();
        for (Map<String, Object> record: records) {
            TestDataItem item = new TestDataItem();
            item.setProjectId(projectId);
            item.setTestId(testId);
            item.setChannel("DEVICE_LOG");
            // Only a numeric "ts" becomes both the original timestamp and the creation time; any
            // other type leaves both unset.
            Object ts = record.get("ts");
            if (ts instanceof Number) {
                long value = ((Number) ts).longValue();
                item.setOriginalTimestamp(value);
                item.setCreatedDt(value);
            }
            // If the record cannot be serialized, the item is still returned, only without data.
            try {
                item.setData(objectMapper.writeValueAsString(record));
            } catch (JsonProcessingException ignore) {
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Matches exactly the filter channel = "DEVICE_LOG". This is the filter that routes
     * listTestData to the device-log path, and it is removed before the in-memory filtering.
     */
    private Predicate<DataRequest.FilterItem> isDeviceLog = i -> "channel".equals(i.getProperty()) && "=".equals(i.getOperator()) && "DEVICE_LOG".equals(i.getValue());
    /**
     * Null-safe so that it can be applied to the first sort item even when the request has no
     * sort.
     */
    private Predicate<DataRequest.SortItem> isOriginalTS = i -> i != null && ORIGINAL_TS.equals(i.getProperty()) && i.isAscending();

    /**
     * Loads every device-log record for the test, then filters, sorts and pages them in memory.
     * The count reflects the records after filtering but before paging, so a client can compute
     * page totals.
     */
    private DataResponse findDeviceLogRecords(long projectId, long testId, DataRequest request) {
        List<Map<String, Object>> records = deviceLogService.loadRecords(projectId, testId);

        DataResponse result = new DataResponse();
        // Set before the early return, so an empty load yields a count of 0 and no data list.
        result.setCount(records.size());
        if (records.isEmpty()) {
            return result;
        }

        // convert all the filters except channel == "DEVICE_LOG" to Streams filters
        // and also replace originalTimestamp with ts
        List<DataRequest.FilterItem> filter = request.getFilter().stream()
                .filter(isDeviceLog.negate())
                .map(i -> ORIGINAL_TS.equals(i.getProperty()) ? new DataRequest.FilterItem("ts", i.getOperator(), i.getValue()) : i)
                .collect(Collectors.toList());

        // Filtering is skipped when the only filter was the channel selector, so the loaded list
        // is kept as is.
        if (!filter.isEmpty()) {
            records = filter(records, filter);
            result.setCount(records.size());
        }

        DataRequest.SortItem firstSortItem = request.getSort().isEmpty() ? null : request.getSort().get(0);
        boolean firstSortItemIsTS = isOriginalTS.test(firstSortItem);
        // Sorting is skipped when there are no sort items, or when the single sort item is
        // ascending originalTimestamp; the records then stay in the order loadRecords returned
        // them.
        boolean sortingNeeded = request.getSort().size() == 1 && !firstSortItemIsTS
                || request.getSort().size() > 1;
        if (sortingNeeded) {
            List<DataRequest.SortItem> sort = new ArrayList<>(request.getSort());
            // replace originalTimestamp with ts
            sort = sort.stream()
                    .map(i -> ORIGINAL_TS.equals(i.getProperty()) ? new DataRequest.SortItem("ts", i.isDescending()) : i)
                    .collect(Collectors.toList());

            records = sort(records, sort);
        }

        if (request.getPage() != null && request.getLimit() != null) {
            int limit = request.getLimit();
            // Pages are zero-based. With page 2 and limit 10 the slice is 20 up to min(30, size):
            // 25 records give 20..25, while 15 records give from 20 to 15, which subList rejects,
            // and the page comes back empty.
            int first = request.getPage() * limit;
            int last = Math.min(first + limit, records.size());
            try {
                records = records.subList(first, last);
            } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                log.warn("{} - page: {}, limit: {} => from: {}, to: {}",
                        e.getClass().getSimpleName(),
                        request.getPage(), limit, first, last);
                // return empty List
                records = new ArrayList<>();
            }
        }

        // Only the records on the requested page are converted, not every loaded record.
        result.setData(deviceLogsToTestDataItems(projectId, testId, records));

        return result;
    }

    /**
     * Checks project access first, then picks the path: a DEVICE_LOG channel filter goes to the
     * in-memory device-log records, and anything else to a repository query on data items.
     */
    @Override
    public DataResponse listTestData(long projectId, long testId, DataRequest request) {
        // TODO: move next lines to a generic AOP filter.
        // region  move to AOP
        Project project = projectService.findById(projectId);
        projectService.canAccessProject(project);

        Test test = testRepository.getTestById(testId);
        // endregion

        if (request.getFilter().stream().anyMatch(isDeviceLog)) {
            return findDeviceLogRecords(projectId, testId, request);
        } else {
            // The scoping filters are inserted at the front of the caller's own filter list, so
            // the request object is changed. After both inserts, testId comes first and projectId
            // second.
            request.getFilter().add(0, new DataRequest.FilterItem("projectId", "=", projectId));
            request.getFilter().add(0, new DataRequest.FilterItem("testId", "=", testId));
            return testDataItemRepository.findAll(request);
        }
    }

    /**
     * Needs project access, plus either cloud-admin rights or a project that allows users to
     * delete tests. Dependent rows are removed in order (attachments, data items, transactions),
     * then the tests, and the per-key value counts are lowered. Returns the count reported by the
     * test deletion.
     */
    @Override
    @Transactional
    public int delete(Project project, List<Long> testIds) throws Exception {
        // TODO: move next line to a generic AOP filter.
        userService.checkCurrentUserCanAccessProject(project);

        if (!userService.isCurrentUserCloudAdmin() && !project.isAllowUsersDeteleTests()) {
            throw new AccessDeniedException("You have no permission to delete tests.");
        }

        // The tests are loaded before deletion because their keys and names are still needed for
        // the key counts and the log lines afterwards.
        List<Test> tests = testRepository.findByIds(project, testIds, true);

        // Counts how many of the deleted tests carry each key. For example, two tests with key
        // "env" give env=2, and that key's value count is later lowered by 2.
        Map<String, Integer> keyCounts = new TreeMap<>();
        tests.forEach(t -> t.getKeys().keySet().forEach(k -> {
            keyCounts.merge(k, 1, Integer::sum);
        }));

        // delete attachments
        List<TestAttachments> testAttachments = testAttachmentsRepository.findByProjectAndTestIds(project, testIds);
        List<Attachment> attachments = attachmentRepository.findByProjectAndTestIds(project, testIds);
        // Both the stored TestAttachments rows and the loose Attachment rows are handed over, so
        // attachments of either kind are covered.
        projectService.deleteAttachments(project, testAttachments, attachments, false);

        // delete test data items
        testDataItemRepository.deleteByProjectIdAndTestIds(project.getId(), testIds);

        // delete test transactions
        testTransactionRepository.deleteByProjectAndTestIds(project, testIds);

        // Runs after the dependent rows are gone, so none of them are left pointing at a deleted
        // test.
        int result = testRepository.deleteByIds(project, testIds);

        // Applied only after the tests are deleted, using the counts gathered while the tests were
        // still loaded.
        keyCounts.forEach((k, v) -> keyRepository.updateValueCount(project.getId(), k, -v));

        String user = userService.getCurrentUserName();
        tests.forEach(t -> log.info("test:({}, \"{}\") of project:({}, \"{}\"), deleted by {}.",
                t.getId(), t.getName(), project.getId(), project.getName(), user));

        return result;
    }

    @Override
    @Transactional
    public int delete(List<Long> testIds) throws Exception {
        // Resolves the selected project; the Optional's get() throws if no project is selected.
        return delete(projectService.getSelectedProject().get(), testIds);
    }

}
