/*
 * Sends data for one test session to the manager server in the background. Properties go out as
 * JSON updates, and files are uploaded. A report folder has its properties extracted and sent
 * first, then it is zipped and uploaded. Every send first checks that the session is valid, then
 * submits a task to a shared cached thread pool, so failures are only logged. waitForPublish
 * drains that pool and replaces it, so sends submitted later still run.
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
	
	private TestSession testSession;
	
	/**
	 * A null session or a blank managerTestId falls back to TestSessionFactory.EMPTY_TEST_SESSION
	 * instead of keeping the given session.
	 */
	public ManagerPublisher(TestSession testSession) {
		if(testSession != null && testSession.getManagerTestId() != null && !testSession.getManagerTestId().trim().isEmpty()) {
			this.testSession = testSession;
		} else {
			this.testSession = TestSessionFactory.EMPTY_TEST_SESSION;
		}
	}
	
	public TestSession getTestSession() {
		return this.testSession;
	}
	
	/**
	 * Needs both a non-blank url and a non-blank managerTestId. When this returns false, every add
	 * method logs a warning and sends nothing.
	 */
	public boolean isCurrentSessionValid() {
		if(testSession == null || testSession.getUrl() == null || testSession.getUrl().trim().isEmpty() || 
				testSession.getManagerTestId() == null || testSession.getManagerTestId().trim().isEmpty() ) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void addProperties(final Map<String, String> properties) {
		if(!isCurrentSessionValid()) {
			log.warn("current test session is not valid, will skip sending data");
			return;
		}

		if(properties == null) {
			return;
		}
		
		// Excluded keys are removed from the caller's own map, not from a copy.
		HashSet<String> excluded = EnvironmentUtils.getExcludePropertiesList();
		for (String key: excluded) {
			properties.remove(key);
		}
		
		// If exclusion leaves nothing, no request is made at all.
		if(properties.size() == 0) {
			return;
		}
		
		// The update runs on the pool thread. Exceptions are logged there, so the caller never
		// sees a failed send.
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					ManagerServerInteractions.updateTest(testSession.getManagerTestId(), properties, testSession.getUrl(), 
							testSession.getUsername(), testSession.getPassword(), testSession.getProject(), testSession.getAccessKey());
				} catch (Exception e) {
					log.warn("Error updating test tags." , e);
				}
			}
		});
		
	}

	@Override
	public void addProperty(String key, String value) {
		// A blank or null key or value is dropped silently rather than sent.
		if(key == null || key.trim().isEmpty() || value == null || value.trim().isEmpty()) {
			return;
		}
		
		HashMap<String, String> prop = new HashMap<>(1);
		prop.put(key, value);
		addProperties(prop);
	}
	
	@Override
	public void addReportFolder(File reportFolder) {
		if(!isCurrentSessionValid()) {
			log.warn("current test session is not valid, will skip sending data");
			return;
		}

		if(reportFolder == null || !reportFolder.exists()) {
			return;
		}
		
		// A directory is sent in two parts: its extracted properties are queued first, then a zip
		// built in a temp file is uploaded. A plain file is uploaded as it is, still tagged as
		// zip.
		if(reportFolder.isDirectory()) {
			try {
				HashMap<String, String> extractedProps = FileUtils.extractPropertiesFromFolder(reportFolder);
				addProperties(extractedProps);
				
				// folder -> zip
				File temp = File.createTempFile("report_folder", ".zip");
				temp.deleteOnExit();
				ZipUtils.zipFolder(reportFolder, temp);
				
				reportFolder = temp;
			} catch (IOException e) {
				// Nothing is uploaded after an IOException, but properties already handed to
				// addProperties may still be sent.
				log.warn("Error sending zip file to server. path=" + reportFolder.getAbsolutePath(), e);
				return;
			}
		}
		
		addFile(reportFolder, ManagerFileType.zip);
	}

	@Override
	public void addFile(final File file, final ManagerFileType fileType) {
		if(!isCurrentSessionValid()) {
			log.warn("current test session is not valid, will skip sending data");
			return;
		}

		// Directories are rejected here; only addReportFolder zips them first.
		if (file == null || !file.exists() || file.isDirectory()) {
			return;
		}
		
		threadPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					ManagerServerInteractions.uploadFileToManagerServer(file, testSession.getUrl(), testSession.getManagerTestId(), fileType, testSession.getUsername(), testSession.getPassword(), testSession.getProject(), testSession.getAccessKey());
					log.info("File has been upload successfully to server");
				} catch (Exception e) {
					log.warn("Error sending file to server. path=" + file.getAbsolutePath(), e);
				}
			}
		});
	}
	
	///////////////////////////// 
	// test specific interactions
	/////////////////////////////
	public void setTestName(String testName) {
		if(testName == null || testName.trim().isEmpty()) {
			return;
		}
		addProperty(ManagerFieldsConstants.TEST_NAME, testName);
	}
	
	/**
	 * Duration is the finish time minus the start time, in milliseconds. For example, a start of
	 * 1000 and a finish of 4500 sends "3500", with status "pass" or "fail". The finish time is
	 * recorded even when the session is invalid, and addProperties then skips the send.
	 */
	public void finishTest(boolean testStatus) {
		testSession.setFinishTime(System.currentTimeMillis());
		long duration = testSession.getFinishTime() - testSession.getStartTime();
		HashMap<String, String> props = new HashMap<>(2);
		props.put("duration", String.valueOf(duration));
		props.put("status", (testStatus ? "pass" : "fail"));
		addProperties(props);
	}
	
	 ///////////////////////////// 
	 // publish timing related
	/////////////////////////////
	
	private ExecutorService threadPool = Executors.newCachedThreadPool();
	
	/**
	 * Wait for the agent to publish all the data.
	 * 
	 * @param time
	 *            The timeout
	 * @param unit
	 *            The units for the timeout
	 */
	public void waitForPublish(int time, TimeUnit unit) {
		// A null unit falls back to seconds. When the timeout expires, the method simply returns
		// without reporting whether tasks were left unfinished.
		unit = unit == null ? TimeUnit.SECONDS : unit;
		try {
			// shutdown stops new submissions and awaitTermination waits up to the timeout. Tasks
			// still running afterwards continue on the old pool. The fresh pool, made even after
			// an interrupt, lets later sends be submitted again.
			threadPool.shutdown();
			threadPool.awaitTermination(time, unit);
		} catch (InterruptedException e) {
			log.warn("Failed to wait for reporter to publish", e);
			Thread.currentThread().interrupt();
		} finally {
			threadPool = Executors.newCachedThreadPool();
		}
	}
	
	/**
	 * Wait for the agent to publish all the data, using default of 60 seconds timeout
	 */
	public void waitForPublish() {
		waitForPublish(60, TimeUnit.SECONDS);
	}
}
