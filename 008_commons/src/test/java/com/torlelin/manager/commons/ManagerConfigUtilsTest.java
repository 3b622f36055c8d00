/*
 * Checks the three cases of decideUploadPath: an existing directory, a name that does not exist,
 * and an existing regular file, which is refused.
 */
package com.torlelin.manager.commons;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManagerConfigUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void existingFolderIsKept() {
		// The rule's root folder exists before each test and is removed after it.
		String path = folder.getRoot().getAbsolutePath();
		assertEquals(path, ManagerConfigUtils.decideUploadPath(path));
	}

	@Test
	public void missingFolderGoesUnderTheUserHome() {
		assertEquals(Paths.get(System.getProperty("user.home"), "no_such_upload_folder").toString(),
				ManagerConfigUtils.decideUploadPath("no_such_upload_folder"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void fileIsRefused() throws Exception {
		// newFile creates a real empty file, so the path exists but is not a directory.
		File file = folder.newFile("upload");
		ManagerConfigUtils.decideUploadPath(file.getAbsolutePath());
	}
}
