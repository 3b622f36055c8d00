/*
 * Spring component that copies configuration properties into public static fields, so any code can
 * read the settings without injection. Each field starts with a built-in default. Spring calls
 * each @Value setter while creating the bean, and the setter overwrites its field with the
 * property value, or with the default given in the annotation. Code that reads a field before the
 * bean exists sees the initial value.
 */
package com.torlelin.manager.utils;

import com.torlelin.manager.commons.ManagerConfigUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PropertiesReader {

	public static String[] successStatusValues = new String[] { "ok", "success", "pass", "passed" };
	public static String insertDateFormat = "yyyy-MM-dd";
	public static String managerSecurityPolicy = "none";
	public static String reportsUploadDirPath = "uploads";
	public static String testDefaultStatus = "incomplete";
	public static Long projectAttachmentsMaxSize = 1000L;
	public static Boolean shouldDeleteZipFileAfterUnzip = true;
	public static Long maxJunitTestCases = 10000L;
	public static String managerSecurityCloudHost = "";
	public static Integer managerSecurityCloudPort = 0;
	public static Boolean managerSecurityCloudSecure = false;
	/**
	 * Stays null until the setter runs, even though the property's own default is a non-empty
	 * name.
	 */
	public static String reporterTabName = null;
	/**
	 * The three status patterns are kept as pattern text and are not compiled here.
	 */
	public static String passedRegex = "(ok|success|pass|passed)";
	public static String failedRegex = "(nook|unsuccess|fail|failed|failure)";
	public static String skippedRegex = "(skip|skipped)";

	@Value("${reports-upload-dir-path:uploads}")
	public void setReportsUploadDirPath(String reportsUploadDirPathValue) {
		// ManagerConfigUtils resolves the configured value into the upload path that is stored, so
		// the field may differ from the raw property text.
		reportsUploadDirPath = ManagerConfigUtils.decideUploadPath(reportsUploadDirPathValue);
		// Creates the directory and any missing parents so uploads have somewhere to go. An
		// existing directory is left as is.
		new File(reportsUploadDirPath).mkdirs();
	}

	@Deprecated
	@Value("${success-status-values:ok,success,pass,passed}")
	public void setSuccessStatusValues(String successStatusValuesList) {
		// Splits on bare commas with no trimming, so "ok, pass" yields "ok" and " pass" with a
		// leading space.
		successStatusValues = successStatusValuesList.split(",");
	}

	@Deprecated
	@Value("${test-default-status:incomplete}")
	public void setTestDefaultStatus(String testDefaultStatusValue) {
		testDefaultStatus = testDefaultStatusValue;
	}

	@Deprecated
	@Value("${insert-date-format:yyyy-MM-dd}")
	public void setInsertDateFormat(String insertDateFormatValue) {
		insertDateFormat = insertDateFormatValue;
	}

	@Value("${manager.security.policy:none}")
	public void setManagerSecurityPolicy(String managerSecurityPolicyValue) {
		managerSecurityPolicy = managerSecurityPolicyValue;
	}

	@Value("${manager.project.attachments_max_size:1000}")
	public void setProjectAttachmentsMaxSize(Long projectAttachmentsMaxSizeValue) {
		projectAttachmentsMaxSize = projectAttachmentsMaxSizeValue;
	}

	@Value("${delete-zip-file-after-unzip:true}")
	public void setShouldDeleteZipFileAfterUnzip(Boolean shouldDeleteZipFileAfterUnzip) {
		PropertiesReader.shouldDeleteZipFileAfterUnzip = shouldDeleteZipFileAfterUnzip;
	}

	@Value("${manager.security.cloud.host:}")
	public void setManagerSecurityCloudHost(String managerSecurityCloudHost) {
		PropertiesReader.managerSecurityCloudHost = managerSecurityCloudHost;
	}

	@Value("${manager.security.cloud.port:}")
	public void setManagerSecurityCloudPort(Integer managerSecurityCloudPort) {
		PropertiesReader.managerSecurityCloudPort = managerSecurityCloudPort;
	}

	@Value("${manager.security.cloud.secure:false}")
	public void setManagerSecurityCloudSecure(Boolean managerSecurityCloudSecure) {
		PropertiesReader.managerSecurityCloudSecure = managerSecurityCloudSecure;
	}

	@Value("${max-junit-test-cases:10000}")
	public void setMaxJunitTestCases(Long maxJunitTestCases) {
		PropertiesReader.maxJunitTestCases = maxJunitTestCases;
	}

	@Value("${reporter-tab-name:SeeTest Reporter}")
	public void setReporterTabName(String reporterTabName) {
		PropertiesReader.reporterTabName = reporterTabName;
	}

	@Value("${passed-regex:(ok|success|pass|passed)}")
	public void setPassedRegex(String passedRegex) {
		PropertiesReader.passedRegex = passedRegex;
	}

	@Value("${failed-regex:(nook|unsuccess|fail|failed|failure)}")
	public void setFailedRegex(String failedRegex) {
		PropertiesReader.failedRegex = failedRegex;
	}

	@Value("${skipped-regex:(skip|skipped)}")
	public void setSkippedRegex(String skippedRegex) {
		PropertiesReader.skippedRegex = skippedRegex;
	}
}
