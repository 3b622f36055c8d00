/*
 * Sends one TestSession's results to a reporting server through a ManagerServerInteractionsV2:
 * properties, files, zipped report folders, test data and test transactions. Most calls check the
 * session first and give an already completed future of false or null when the check fails, so
 * nothing is queued. Accepted work runs on a cached thread pool and reports its outcome as a
 * Future, with errors logged rather than thrown. Every submission and waitForPublish hold
 * threadPoolLock, because waitForPublish shuts the pool down, waits, and installs a fresh one. The
 * synchronous transaction methods call the server directly and let IOException through.
 */
package com.torlelin.manager.api;

import com.torlelin.manager.api.utils.EnvironmentUtils;
import com.torlelin.manager.api.utils.FileUtils;
import com.torlelin.manager.api.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerPublisher {
    private static Logger logger = LoggerFactory.getLogger(ManagerPublisher.class);
    /**
     * Performs every server call; the public constructor creates its own, the package-private one
     * takes it from the caller.
     */
    private ManagerServerInteractionsV2 serverInteractions;
    /**
     * Never null after construction, since both constructors fall back to a new session with an
     * empty test id.
     */
    private TestSession testSession;

    public ManagerPublisher(TestSession testSession) {
        // A null session, or one whose test id is blank, is swapped for a new session with an
        // empty id, so later code never sees null.
        if (testSession == null || StringUtils.isBlank(testSession.getManagerTestId())) {
            this.testSession = new TestSession("");
        } else {
            this.testSession = testSession;
        }

        serverInteractions = new ManagerServerInteractionsV2();
    }

    ManagerPublisher(TestSession testSession, ManagerServerInteractionsV2 serverInteractions) {
        // Keeps the given session when it is test-less or has a non-blank test id; otherwise, or
        // when null, uses an empty-id session. A test-less session with a blank id is kept here,
        // but the public constructor would replace it.
        if (testSession == null || !(testSession.isTestLessSession() || !StringUtils.isBlank(testSession.getManagerTestId()))) {
            this.testSession = new TestSession("");
        } else {
            this.testSession = testSession;
        }

        this.serverInteractions = serverInteractions;
    }

    public TestSession getTestSession() {
        return testSession;
    }

    /**
     * Delegates to the server interactions and logs a warning on false; the file and property
     * methods gate on this stricter check.
     */
    public boolean isCurrentSessionValidWithTest() {
        boolean result = serverInteractions.isValidSessionWithTest(testSession);

        if (!result) {
            logger.warn("Current session is invalid or does not have testId, nothing sent to Reporter, testSession:\n{}", testSession);
        }

        return result;
    }

    /**
     * Weaker check than isCurrentSessionValidWithTest; the async transaction methods need a valid
     * session but not a test.
     */
    public boolean isCurrentSessionValid() {
        boolean result = serverInteractions.isValidSession(testSession);

        if (!result) {
            logger.warn("Current session is invalid, nothing will sent to Reporter, testSession:\n{}", testSession);
        }

        return result;
    }

    /**
     * Queues one test update and returns its Future. The Future is an immediate false for an
     * invalid session, a null or empty map, or a map left empty after filtering. Otherwise it
     * becomes true or false depending on whether updateTest returns or throws.
     */
    public Future<Boolean> addProperties(final Map<String, ?> properties) {
        if (!isCurrentSessionValidWithTest()) {
            return CompletableFuture.completedFuture(false);
        }

        if (properties == null || properties.isEmpty()) {
            logger.error("Got null or empty properties, nothing to do.");
            return CompletableFuture.completedFuture(false);
        }

        // Excluded keys are removed from the caller's map in place, so the map must support
        // remove. For example {a=1, b=2} with b excluded sends only {a=1}.
        Set<String> excluded = EnvironmentUtils.getExcludePropertiesList();
        for (String key : excluded) {
            properties.remove(key);
        }

        // Every key was excluded; unlike the null or empty input case, this returns false without
        // logging.
        if (properties.size() == 0) {
            return CompletableFuture.completedFuture(false);
        }

        // Submitting under the lock keeps the task from reaching a pool that waitForPublish has
        // shut down and is about to replace.
        synchronized (threadPoolLock) {
            return threadPool.submit(() -> {
                try {
                    serverInteractions.updateTest(testSession, properties);
                    return true;
                } catch (Exception e) {
                    logger.error("Error updating test tags.", e);
                }

                return false;
            });
        }
    }

    /**
     * Wraps one non-blank pair in a one-entry map so the same session check and exclusions apply.
     */
    public Future<Boolean> addProperty(final String key, final String value) {
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
            logger.error("Blank key or value received, key:[{}], value:[{}]", key, value);
            return CompletableFuture.completedFuture(false);
        }

        HashMap<String, String> prop = new HashMap<>(1);
        prop.put(key, value);

        return addProperties(prop);
    }

    public Future<Boolean> addReportFolder(final File reportFolder) {
        return addReportFolder(reportFolder, false);
    }

    /**
     * Uploads a report as a zip. A folder has its extracted properties queued first, is zipped to
     * a temporary file, and that zip is uploaded and then deleted whatever deleteOnFinish was. A
     * plain file is uploaded as is under the zip type, honouring the caller's flag.
     */
    public Future<Boolean> addReportFolder(File reportFolder, boolean deleteOnFinish) {
        if (!isCurrentSessionValidWithTest()) {
            return CompletableFuture.completedFuture(false);
        }

        if (reportFolder == null) {
            logger.warn("Got null reportFolder, nothing to do.");
            return CompletableFuture.completedFuture(false);
        }

        if (!reportFolder.exists()) {
            logger.warn("Folder \"{}\" does not exists, nothing to do.", reportFolder);
            return CompletableFuture.completedFuture(false);
        }

        if (reportFolder.isDirectory()) {
            File temp = null;
            try {
                HashMap<String, String> extractedProps = FileUtils.extractPropertiesFromFolder(reportFolder);
                // The property update's Future is not awaited, so its outcome does not affect this
                // method's result.
                addProperties(extractedProps);

                // From here on, reportFolder is the temporary zip. The zip is always deleted once
                // sent, and the original folder is left alone.
                temp = File.createTempFile("report_folder", ".zip");
                ZipUtils.zipFolder(reportFolder, temp);

                reportFolder = temp;
                deleteOnFinish = true;
            } catch (IOException e) {
                logger.error("Error sending zip file to server. path=" + reportFolder.getAbsolutePath(), e);
                // A zip created before the failure is removed, so no temporary file is left behind
                // and nothing is uploaded.
                if (temp != null) {
                    temp.delete();
                }
                return CompletableFuture.completedFuture(false);
            }
        }

        // At this point reportFolder is either the caller's file or the temporary zip, and
        // deleteOnFinish is true in the zip case.
        return addFile(reportFolder, ManagerFileType.zip, deleteOnFinish);
    }

    /**
     * Uploads without a caption and keeps the file afterwards.
     */
    public Future<Boolean> addFile(File file, ManagerFileType fileType) {
        return addFile(file, null, fileType, false);
    }

    public Future<Boolean> addFile(File file, ManagerFileType fileType, boolean deleteOnFinish) {
        return addFile(file, null, fileType, deleteOnFinish);
    }


    /**
     * Returns an immediate false if the session fails its check, or if the file is null, missing
     * or a directory. Otherwise it queues the upload, whose Future is true only when uploadContent
     * returns without throwing.
     */
    public Future<Boolean> addFile(final File file, final String captionName, final ManagerFileType fileType, final boolean deleteOnFinish) {
        if (!isCurrentSessionValidWithTest()) {
            return CompletableFuture.completedFuture(false);
        }

        if (file == null) {
            logger.warn("Got null file, nothing to do.");
            return CompletableFuture.completedFuture(false);
        }

        if (!file.exists()) {
            logger.warn("File \"{}\" does not exists, nothing to do.", file);
            return CompletableFuture.completedFuture(false);
        }

        if (file.isDirectory()) {
            logger.warn("\"{}\" is directory, use addReportFolder() instead.", file);
            return CompletableFuture.completedFuture(false);
        }

        synchronized (threadPoolLock) {
            return threadPool.submit(() -> {
                boolean result = true;

                try {
                    serverInteractions.uploadContent(testSession, fileType, file.getName(), captionName, new FileContent(file));
                    logger.info("File \"{}\" uploaded to reporter, size = {}", file, file.length());
                } catch (Exception e) {
                    result = false;
                    logger.error("Error uploading file \"{}\", size = {}\"", file, file.length(), e);
                }

                // Deletion follows success and failure alike; a file that cannot be deleted now is
                // scheduled for deletion at JVM exit.
                if (deleteOnFinish) {
                    if (file.delete()) {
                        logger.info("File \"{}\" deleted.", file);
                    } else {
                        file.deleteOnExit();
                    }
                }

                return result;
            });
        }
    }

    /**
     * Uploads in-memory Content under the given name with no caption; only the session is checked,
     * not the name or the content.
     */
    public Future<Boolean> addFile(final String name, final Content content, final ManagerFileType fileType) {
        if (!isCurrentSessionValidWithTest()) {
            return CompletableFuture.completedFuture(false);
        }

        synchronized (threadPoolLock) {
            return threadPool.submit(() -> {
                try {
                    serverInteractions.uploadContent(testSession, fileType, name, null, content);
                    logger.info("Content \"{}\" uploaded to reporter.", name);
                    return true;
                } catch (Exception e) {
                    logger.error("Error uploading content \"{}\"", name, e);
                }

                return false;
            });
        }
    }

    /**
     * A blank name is logged and ignored. The Future from addProperty is dropped, so the caller
     * cannot learn whether the name was sent.
     */
    public void setTestName(String testName) {
        if (StringUtils.isBlank(testName)) {
            logger.error("testName cannot be blank, session:\n{}", testSession);
            return;
        }

        addProperty("name", testName);
    }

    public Future<Boolean> finishTest(boolean isSuccess) {
        return finishTest(isSuccess ? "pass" : "fail");
    }

    /**
     * Stamps the finish time on the session and sends duration and status as properties. Duration
     * is finish minus start in milliseconds; for example, start 1000 and finish 4500 send duration
     * "3500".
     */
    public Future<Boolean> finishTest(String testStatus) {
        testSession.setFinishTime(System.currentTimeMillis());

        long duration = testSession.getFinishTime() - testSession.getStartTime();

        HashMap<String, String> props = new HashMap<>(2);
        props.put("duration", String.valueOf(duration));
        props.put("status", testStatus);

        return addProperties(props);
    }

    /**
     * Read and reassigned only while holding threadPoolLock; waitForPublish replaces it after
     * every shutdown.
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();
    private final Object threadPoolLock = new Object();

    /**
     * Stops the pool from taking new work and blocks up to the given time for queued tasks to
     * finish; a null unit means seconds. The lock is held throughout, so submissions from other
     * threads wait until this returns. A timeout is not reported, and tasks still running carry on
     * in the old pool.
     */
    public void waitForPublish(int time, TimeUnit unit) {
        unit = unit == null ? TimeUnit.SECONDS : unit;

        synchronized (threadPoolLock) {
            try {
                threadPool.shutdown();
                threadPool.awaitTermination(time, unit);
            } catch (InterruptedException e) {
                logger.error("ManagerPublisher: Interrupted, Failed to wait for reporter to publish", e);
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            } finally {
                // A new pool is installed even after an interrupt or a timeout, so the publisher
                // stays usable for further calls.
                threadPool = Executors.newCachedThreadPool();
            }
        }
    }

    public void waitForPublish() {
        waitForPublish(60, TimeUnit.SECONDS);
    }

    /**
     * Queues the items without any session check; the Future holds the ids the server returns, or
     * an empty list when the call throws.
     */
    public Future<List<Long>> addTestData(List<TestDataItem> items) {
        synchronized (threadPoolLock) {
            return threadPool.submit(() -> {
                try {
                    List<Long> result = serverInteractions.addTestData(testSession, items);
                    logger.trace("addTestData(): {}", result);
                    return result;
                } catch (Exception e) {
                    logger.error("", e);
                }

                return new ArrayList<Long>();
            });
        }
    }

    public Future<List<Long>> addTestData(TestDataItem item) {
        List<TestDataItem> items = new ArrayList<>();
        items.add(item);
        return addTestData(items);
    }

    /**
     * Builds one item from its parts, attachment included, and sends it through the list form.
     */
    public Future<List<Long>> addTestData(TestDataChannel channel, String entityId, long originalTimestamp,
                                          Map<String, Object> data, File attachment) {
        return addTestData(new TestDataItem(channel, entityId, originalTimestamp, data, attachment));
    }

    /**
     * Synchronous form: no session check, and IOException from the server reaches the caller.
     */
    public Long createTestTransaction(TestTransaction testTransaction) throws IOException {
        return serverInteractions.createTestTransaction(testSession, testTransaction);
    }

    /**
     * The Future holds the new transaction's id, or null when the session is invalid or the server
     * call throws.
     */
    public Future<Long> createTestTransactionAsync(final TestTransaction testTransaction) {
        if (!isCurrentSessionValid()) {
            return CompletableFuture.completedFuture(null);
        }

        synchronized (threadPoolLock) {
            return threadPool.submit(() -> {
                try {
                    return serverInteractions.createTestTransaction(testSession, testTransaction);
                } catch (Exception e) {
                    logger.error("", e);
                }

                return null;
            });
        }
    }

    /**
     * A null result from the server becomes an empty Optional.
     */
    public Optional<TestTransaction> retrieveTestTransaction(long id) throws IOException {
        return Optional.ofNullable(serverInteractions.retrieveTestTransaction(testSession, id));
    }

    public void deleteTestEntry() throws IOException {
        // The test id must parse as a decimal long, or Long.parseLong throws
        // NumberFormatException, as it does for the empty id of the fallback session.
        long id = Long.parseLong(testSession.getManagerTestId());
        serverInteractions.deleteTestEntries(testSession, new long[]{id});
    }

    public void deleteTestTransaction(long id) throws IOException {
        serverInteractions.deleteTestTransaction(testSession, id);
    }

    public Future<Boolean> deleteTestTransactionAsync(final long id) {
        if (!isCurrentSessionValid()) {
            return CompletableFuture.completedFuture(false);
        }

        synchronized (threadPoolLock) {
            return threadPool.submit(() -> {
                try {
                    serverInteractions.deleteTestTransaction(testSession, id);
                    return true;
                } catch (Exception e) {
                    logger.error("", e);
                }

                return false;
            });
        }
    }

    /**
     * Returns the server's string result. If the upload throws, the method exits before the
     * deletion step, so the file is kept even with deleteOnFinish set, unlike addFile.
     */
    public String uploadVideoToTestTransaction(long id, File file, boolean deleteOnFinish) throws IOException {
        String result = serverInteractions.uploadVideoToTestTransaction(testSession, id, file);
        logger.info("File \"{}\" uploaded, size = {}.", file, file.length());

        if (deleteOnFinish) {
            if (file.delete()) {
                logger.info("File \"{}\" deleted.", file);
            } else {
                file.deleteOnExit();
            }
        }

        return result;
    }

    /**
     * Runs the synchronous upload on the pool; the Future holds its result, or null for an invalid
     * session or any exception.
     */
    public Future<String> uploadVideoToTestTransactionAsync(final long id, final File file, final boolean deleteOnFinish) {
        if (!isCurrentSessionValid()) {
            return CompletableFuture.completedFuture(null);
        }

        synchronized (threadPoolLock) {
            return threadPool.submit(() -> {
                try {
                    return uploadVideoToTestTransaction(id, file, deleteOnFinish);
                } catch (Exception e) {
                    logger.error("", e);
                }

                return null;
            });
        }
    }

    /**
     * Same flow as uploadVideoToTestTransaction, for a file of the given type: deletion only
     * follows a successful upload and falls back to deleteOnExit.
     */
    public String uploadFileToTestTransaction(long id, ManagerFileType type, File file, boolean deleteOnFinish) throws IOException {
        String result = serverInteractions.uploadFileToTestTransaction(testSession, id, type, file);
        logger.info("File \"{}\" uploaded, size = {}.", file, file.length());

        if (deleteOnFinish) {
            if (file.delete()) {
                logger.info("File \"{}\" deleted.", file);
            } else {
                file.deleteOnExit();
            }
        }

        return result;
    }

    public Future<String> uploadFileToTestTransactionAsync(final long id, final ManagerFileType type, final File file, final boolean deleteOnFinish) {
        if (!isCurrentSessionValid()) {
            return CompletableFuture.completedFuture(null);
        }

        synchronized (threadPoolLock) {
            return threadPool.submit(() -> {
                try {
                    return uploadFileToTestTransaction(id, type, file, deleteOnFinish);
                } catch (Exception e) {
                    logger.error("", e);
                }

                return null;
            });
        }
    }

    /**
     * Passes the filter and paging values straight to the server with no session check.
     */
    public List<String> getTestTransactionNames(String containing, int skip, int limit) throws IOException {
        return serverInteractions.getTestTransactionNames(testSession, containing, skip, limit);
    }
}
