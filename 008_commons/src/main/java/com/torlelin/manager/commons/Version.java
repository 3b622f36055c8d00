package com.torlelin.manager.commons;

import java.util.Arrays;

/**
 * A dotted numeric version such as "12.6.0". Versions compare part by part as numbers, so 12.10.0
 * is above 12.9.3; a missing part counts as 0.
 */
public class Version implements Comparable<Version> {

	private final String version;
	private final int[] parts;

	public Version(String version) {
		if (version == null || !version.trim().matches("\\d+(\\.\\d+)*")) {
			throw new IllegalArgumentException("Invalid version: [" + version + "]");
		}
		this.version = version.trim();
		this.parts = Arrays.stream(this.version.split("\\.")).mapToInt(Integer::parseInt).toArray();
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int result = Integer.compare(i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return version;
	}
}
