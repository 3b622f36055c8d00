package com.torlelin.manager.api;

import org.apache.commons.lang3.StringUtils;

/**
 * Names as they appear in Reporter URLs.
 */
public class TestUrls {

    /**
     * Trimmed, spaces to underscores, lower case: " My Project" gives "my_project".
     */
    public static String normalizeProjectName(String projectName) {
        return StringUtils.lowerCase(projectName.trim().replaceAll(" ", "_"));
    }
}
