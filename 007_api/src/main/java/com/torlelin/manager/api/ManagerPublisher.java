/*
 * Sends test data to a manager server in the background, using the credentials, URL, project and
 * test id of one test session. Properties, single files and zipped report folders each become a
 * task on a thread pool, and each task calls ManagerServerInteractions. Each sending method first
 * checks the session and quietly returns if it is not usable. addProperty, setTestName and
 * finishTest all end in addProperties, and addReportFolder sends the folder's properties and then
 * passes a zip to addFile. Callers should end with waitForPublish, which waits for pending sends
 * and then starts a new pool.
 */
package com.torlelin.manager.api;

import com.torlelin.manager.api.utils.EnvironmentUtils;
import com.torlelin.manager.api.utils.FileUtils;
import com.torlelin.manager.api.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerPublisher implements IManagerPublisherActions {


    private static Logger log = LoggerFactory.getLogger(ManagerPublisher.class);
    /**
     * Never null after construction, because the constructor puts the shared empty session in
     * place of a null one or one without a usable id.
     */
    private TestSession testSession;

    public ManagerPublisher(TestSession testSession) {
        //init testSession with empty handler
        // if invalid test session is passed
        if (testSession == null
                || testSession.getManagerTestId() == null
                || testSession.getManagerTestId().trim().isEmpty()) {
            this.testSession = TestSessionFactory.EMPTY_TEST_SESSION;
        } else {
            this.testSession = testSession;
        }
    }

    public TestSession getTestSession() {
        return testSession;
    }

    public boolean isCurrentSessionValid() {
        if (testSession == null
                || testSession.getUrl() == null
                || testSession.getUrl().trim().isEmpty()
                || testSession.getManagerTestId() == null
                || testSession.getManagerTestId().trim().isEmpty()) {
            //no usable test session, nothing will be sent
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void addProperties(Map<String, String> properties) {
        // Every send is skipped while the session lacks a URL or test id, so nothing is queued for
        // a session that could not be reported.
        if (!isCurrentSessionValid()) {
            log.debug("current test session is not valid, will skip sending data");
            return;
        }
        if (properties == null) {
            return;
        }
        // Excluded keys are removed from the caller's own map, and that same map object, not a
        // copy, is later read by the background task.
        HashSet<String> excluded = EnvironmentUtils.getExcludePropertiesList();
        for (String key : excluded) {
            properties.remove(key);
        }
        // An empty map after exclusion queues no task, so no server call carries zero properties.
        if (properties.size() == 0) {
            return;
        }
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ManagerServerInteractions.updateTest(testSession.getManagerTestId(),
                            properties,
                            testSession.getUrl(),
                            testSession.getUsername(),
                            testSession.getPassword(),
                            testSession.getProject(),
                            testSession.getAccessKey());
                } catch (Exception e) {
                    // Send failures are only logged at debug level and never reach the caller,
                    // because the work runs on a pool thread.
                    log.debug("Error updating test tags.", e);
                }
            }
        });
    }

    @Override
    public void addProperty(String key, String value) {
        // Blank keys or values are dropped here rather than sent as empty properties.
        if (key == null || key.trim().isEmpty() || value == null || value.trim().isEmpty()) {
            return;
        }
        HashMap<String, String> prop = new HashMap<>(1);
        prop.put(key, value);
        this.addProperties(prop);
    }

    @Override
    public void addReportFolder(File reportFolder) {
        if (!isCurrentSessionValid()) {
            log.debug("current test session is not valid, will skip sending data");
            return;
        }
        if (reportFolder == null || !reportFolder.exists()) {
            return;
        }

        //report is a folder
        if (reportFolder.isDirectory()) {
            try {
                // Add properties extracted from the folder
                HashMap<String, String> extractedProps = FileUtils.extractPropertiesFromFolder(reportFolder);
                this.addProperties(extractedProps);

                //Add folder of report to zip
                File temp = File.createTempFile("report_folder", ".zip");
                temp.deleteOnExit();
                ZipUtils.zipFolder(reportFolder, temp);
                // Pointing reportFolder at the zip makes the final addFile upload the archive,
                // while a plain file passed in goes through unchanged, still labelled as a zip.
                reportFolder = temp;
            } catch (IOException e) {
                log.debug("Error sending zip file to server. path=" + reportFolder.getAbsolutePath(), e);
                return;
            }
        }
        this.addFile(reportFolder, ManagerFileType.zip);
    }


    @Override
    public void addFile(final File file, final ManagerFileType fileType) {
        if (!isCurrentSessionValid()) {
            log.debug("current test session is not valid, will skip sending data");
            return;
        }
        // Directories are refused because only single files can be uploaded, and addReportFolder
        // zips folders before calling this.
        if (file == null || !file.exists() || file.isDirectory()) {
            return;
        }
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ManagerServerInteractions.uploadFileToManagerServer(file,
                            testSession.getUrl(),
                            testSession.getManagerTestId(),
                            fileType,
                            testSession.getUsername(),
                            testSession.getPassword(),
                            testSession.getProject(),
                            testSession.getAccessKey());
                    log.debug("File has been upload successfully to server");
                } catch (Exception e) {
                    log.debug("Error sending file to server. path=" + file.getAbsolutePath(), e);
                }
            }
        });
    }

    public void setTestName(String testName) {
        if (testName == null || testName.trim().isEmpty()) {
            return;
        }
        // Stored as the property "name", so it passes through the same validity and exclusion
        // checks as any other property.
        addProperty("name", testName);
    }

    public void finishTest(boolean testStatus) {
        // The finish time is set even when the session is invalid, and the duration is the
        // difference of the two stored times, e.g. start 1000 and finish 4500 give "3500".
        testSession.setFinishTime(System.currentTimeMillis());
        long duration = testSession.getFinishTime() - testSession.getStartTime();
        HashMap<String, String> props = new HashMap<String, String>(2);
        props.put("duration", String.valueOf(duration));
        // The boolean becomes the text "pass" or "fail" for the status property.
        props.put("status", testStatus ? "pass" : "fail");
        this.addProperties(props);
    }

    // runs the sending tasks; replaced by a new pool after each waitForPublish
    private ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Tasks already submitted keep running on the old pool if the wait times out; only new work
     * goes to the fresh pool. If the wait is interrupted, the pool is replaced all the same and
     * the interrupt is kept on the thread.
     */
    public void waitForPublish(int time, TimeUnit unit) {
        // A null unit falls back to seconds, so waitForPublish(30, null) waits up to 30 seconds.
        unit = unit == null ? TimeUnit.SECONDS : unit;
        try {
            threadPool.shutdown();
            // The result of the wait is ignored, so a timeout just ends the wait without being
            // reported.
            threadPool.awaitTermination(time, unit);
        } catch (InterruptedException e) {
            log.debug("Failed to wait for reporter to publish", e);
            Thread.currentThread().interrupt();
        } finally {
            threadPool = Executors.newCachedThreadPool();
        }
    }

    /**
     * Waits up to 60 seconds for queued sends to finish.
     */
    public void waitForPublish() {
        waitForPublish(60, TimeUnit.SECONDS);
    }

}
