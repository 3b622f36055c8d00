package com.torlelin.manager.api;

import java.io.File;
import java.util.Map;

/**
 * Calls that send test data to the manager server. ManagerPublisher skips each call, logging only
 * a warning, when its session lacks a url or test id.
 */
public interface IManagerPublisherActions {
	/**
	 * adding properties to manager. the key and value must be String objects
	 * @param properties
	 */
	void addProperties(Map<String, String> properties);
	
	/** 
	 * addting one property to manager. key and value must be not empty and not null
	 * @param key
	 * @param value
	 */
	void addProperty(String key, String value);
	
	/**
	 * adding report folder to manager server. this function can also accpet zip files, and it will just upload them.
	 * @param reportFolder
	 */
	void addReportFolder(File reportFolder);

	/**
	 * adding file to manager. this function will just upload your input file chosen by you.
	 * @param file
	 */
	void addFile(File file, ManagerFileType fileType);
}
