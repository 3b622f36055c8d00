package com.torlelin.manager.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Merges properties files: the properties that are only in the source file
 * are appended, as is, to the existing destination file.
 */
public class PropertiesFileMerger {

	/**
	 * Matches lines like "a.b-c = x": the key uses word characters, dots and hyphens and must
	 * start the line, and only '=' counts as a separator, so ':' or space-separated properties are
	 * never picked up.
	 */
	private static String PROPERTY_LINE_PATTERN = "^[\\w\\.\\-]+\\s*=.*"; 

	private static boolean isComment(String line) {
		return (line != null) && (line.startsWith("#") || line.startsWith("!"));
	}

	/**
	 * @return Lines - comments or properties - that are in source and not in destination.
	 */
	protected static List<String> missingLines(List<String> source, Properties dest) {
		List<String> result = new ArrayList<>();
		int currLine = 0;
		boolean first = true;
		for (;;) {
			String key = null;
			// The break leaves currLine on the property line, since it skips the loop increment.
			for (; (currLine < source.size() && key == null); currLine++) {
				String line = source.get(currLine);
				if (line.matches(PROPERTY_LINE_PATTERN)) {
					key = line.substring(0, line.indexOf('=')).trim();
					break;
				}
			}
			if (key == null) {
				break;
			}
			if (dest.containsKey(key)) {
				// Key exists in destination file, do not add.
				currLine++;
				continue;
			}
			// missing key in destination, go back and find comments
			int propertyFirst = currLine;
			// Walks back over the run of comment lines directly above; a blank line or a property
			// stops it.
			if (propertyFirst > 0 && isComment(source.get(propertyFirst - 1))) {
				while (--propertyFirst > 0 && isComment(source.get(propertyFirst - 1))) {
					// keep going
				}
			}
			int propertyLast = currLine;
			// A trailing backslash continues the value; the block runs to the first line without
			// one, clamped to the last line when the file ends mid-continuation.
			if (source.get(propertyLast).endsWith("\\")) {
				// Property is multiline, find last
				propertyLast++;
				while (propertyLast < source.size() && source.get(propertyLast).endsWith("\\")) {
					propertyLast++;
				}
				if (propertyLast >= source.size()) {
					propertyLast = source.size() - 1;
				}
			}
			// A blank line separates appended blocks, but none goes before the first.
			if (!first) {
				// Add new line before each property, unless first
				result.add("");
			}
			for (int lineNo = propertyFirst; lineNo <= propertyLast; lineNo++) {
				result.add(source.get(lineNo));
			}
			first = false;
			currLine = propertyLast + 1;
		}
		return result;
	}

	/**
	 * Append missing properties from source files to dest
	 */
	public static boolean mergeFiles(String sourceFileName, String destFileName) throws IOException {
		File sourceFile = new File(sourceFileName);
		File destFile = new File(destFileName);
		if (!sourceFile.exists()) {
			// source file doesn't exist - return
			return false;
		}
		// Returns true after the copy, since the destination was created.
		if (!destFile.exists()) {
			// if destination properties file doesn't exist, copy the source file
			FileUtils.copyFile(sourceFile, destFile);
			return true;
		}

		// Read source file
		List<String> source = null;
		try (InputStream in = new FileInputStream(sourceFile)) {
			source = IOUtils.readLines(in, Charset.defaultCharset());
		}

		// Read keys from destination
		Properties dest  = new Properties();
		try (InputStream in = new FileInputStream(destFile)) {
			dest.load(in);
		}
		
		// find missing lines
		List<String> lines = missingLines(source, dest);
		// Nothing missing leaves the destination untouched and returns false.
		if (lines.isEmpty()) {
			return false;
		}
		
		// append new lines
		try (OutputStream out = new FileOutputStream(destFile, true)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The header starts with a line separator, so it begins on its own line even if the
			// file lacks a trailing newline; the file is opened in append mode, so existing
			// content is kept.
			lines.add(0, String.format("%s##### Added properties on %s #####", System.lineSeparator(), dateFormat.format(new Date())));
			IOUtils.writeLines(lines, System.getProperty("line.separator"), out, Charset.defaultCharset());
		}
		return true;
	}
}
