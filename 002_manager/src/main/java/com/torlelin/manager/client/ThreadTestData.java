/*
 * Holds one test's properties, report folders and log files in insertion order, plus an optional
 * test id.
 */
package com.torlelin.manager.client;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class ThreadTestData {
    public LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
    public LinkedHashSet<File> reportFolders = new LinkedHashSet<File>();
    public LinkedHashSet<File> logFiles = new LinkedHashSet<File>();
    public String testId = null;
}
