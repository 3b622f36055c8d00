/*
 * Helpers that cut string values to a maximum length, either one value or every value of a map in
 * place. Null values stay null.
 */
package com.torlelin.manager.utils;

import java.util.Map;

public class QueryUtils {

	public static void truncateParameterValues(Map<String, String> parameters, int maxValueLength) {
		// Only values of existing keys are replaced, so the key set being iterated does not
		// change.
		for (String key : parameters.keySet()) {
			String value = parameters.get(key);
			parameters.put(key, truncateValue(value, maxValueLength));
		}
	}

	public static String truncateValue(String value, int maxValueLength) {
		if (value == null) {
			return null;
		}

		// For example, "abcdef" with maximum 3 gives "abc".
		return value.length() > maxValueLength ? (value.substring(0, maxValueLength)) : value;
	}
}
