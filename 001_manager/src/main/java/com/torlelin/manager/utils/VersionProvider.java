/*
 * Reads the version property from config/version.properties under the working directory once, when
 * the class loads, and returns it through getVersion.
 */
package com.torlelin.manager.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class VersionProvider {

	private static Logger _log = Logger.getLogger(VersionProvider.class);
	private static String version = null;

	static {
		readVersion();
	}

	public static String getVersion() {
		return version;
	}

	private static void readVersion() {
		// Kept when the file is absent or cannot be read.
		version = "unknown";
		File f = new File(System.getProperty("user.dir"), "config");
		File versionFile = new File(f, "version.properties");
		try {
			if (versionFile.exists()) {
				Properties p = new Properties();
				FileInputStream inStream = new FileInputStream(versionFile);
				p.load(inStream);
				inStream.close();
				// Yields null if the file has no version key.
				version = p.getProperty("version");
			}
		} catch (IOException e) {
			_log.warn("Could not read version file " + versionFile);
		}
	}

}
