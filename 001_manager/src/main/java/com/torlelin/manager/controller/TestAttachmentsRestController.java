/*
 * Serves a test's attachments over HTTP. The single-attachment endpoint returns the stored file
 * path as text. The zip endpoints resolve a project (the selected one, or one found by id or by
 * name) and all reach one getAttachmentsAsZipFile, which builds an archive in a temporary file and
 * streams it to the injected response. Attachments of type ZIP are packed from their directory
 * into a nested temporary zip by addEntryToZip and addAttachmentAsZip. A fileNames list created
 * per request is passed into each createUniqueFileName call, which keeps entry names in the outer
 * archive distinct.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.entities.server.Attachment;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestAttachments;
import com.torlelin.manager.service.interfaces.ProjectService;
import com.torlelin.manager.service.interfaces.TestService;
import com.torlelin.manager.utils.PropertiesReader;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityNotFoundException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.security.web.firewall.RequestRejectedException;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TestAttachmentsRestController
{
	private static Logger log = Logger.getLogger(TestAttachmentsRestController.class);

	@Autowired
	private TestService testService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private HttpServletResponse response;

	@RequestMapping(value = "/api/{testId}/attachments", method = RequestMethod.GET)
	public void getAttachmentsByTestId(@PathVariable Long testId, @RequestParam(name = "attachmentIds", required = false) List<Long> attachmentIds) throws IOException
	{
		log.debug(String.format("getAttachmentsByTestId(%d)", testId));
		// A null attachmentIds means every attachment is zipped; an empty list selects none, so
		// the client gets only the _readme.txt placeholder.
		getAttachmentsAsZipFile(testId, projectService.getSelectedProject().get(), attachmentIds);
	}

	@RequestMapping(value = "/api/{testId}/attachment/{attachmentId}", method = RequestMethod.GET)
	public String getAttachmentByTestIdAndAttachmentId(@PathVariable Long testId, @PathVariable Long attachmentId) throws IOException
	{
		log.debug(String.format("getAttachmentByTestIdAndAttachmentId(%d, %d)", testId, attachmentId));
		TestAttachments attachments = testService.getTestAttachmentsByTestIdAndProject(testId, projectService.getSelectedProject().get());
		if (attachments == null)
			throw new EntityNotFoundException("No attachments found for test ID: " + testId);
		{
			String filePath = null;
			// The loop does not break, so if several attachments share the id the last match's
			// path wins.
			for (Attachment attachment : attachments.getAttachments())
				if (attachment.getId().equals(attachmentId))
					filePath = attachment.getFilePath();
			if (filePath != null)
				return filePath;
		}
		// Reached only when no attachment carries the requested id; the message reports how many
		// attachments the test has.
		throw new RequestRejectedException("Request could not be fulfilled, Attachments found: "+attachments.getAttachments().size());
	}

	@RequestMapping(value = "/api/{projectId}/{testId}/attachments", method = RequestMethod.GET)
	public void getAttachmentsByProjectIdAndTestId(@PathVariable Long projectId, @PathVariable Long testId) throws IOException
	{
		log.debug(String.format("getAttachmentsByProjectIdAndTestId(\"%d\" %d)", projectId, testId));
		getAttachmentsAsZipFile(testId, projectId);
	}

	@RequestMapping(value = "/api/{projectName}/{testId}/attachments-name", method = RequestMethod.GET)
	public void getAttachmentsByProjectNameAndTestId(@PathVariable String projectName, @PathVariable Long testId) throws IOException
	{
		log.debug(String.format("getAttachmentsByProjectNameAndTestId(\"%s\" %d)", projectName, testId));
		getAttachmentsAsZipFile(testId, projectName);
	}

	/**
	 * Tries suffixes .0, .1, ... until the name is free. For example, if "log.txt" is taken the
	 * result is "log.0.txt", then "log.1.txt"; a name without an extension such as "log" becomes
	 * "log.0". The chosen name is recorded in fileNames so later calls avoid it.
	 */
	protected String createUniqueFileName(String fileName, List<String> fileNames)
	{
		if (fileNames.indexOf(fileName) != -1) {
			int i = 0;
			String name = Files.getNameWithoutExtension(fileName);
			String ext = Files.getFileExtension(fileName);
			do {
				fileName = String.format("%s.%d", name, i++);
				if (!"".equals(ext))
					fileName = String.format("%s.%s", fileName, ext);
			} while (fileNames.indexOf(fileName) != -1);
		}
		fileNames.add(fileName);
		return fileName;
	}

	protected String createUniqueFileName(Attachment attachment, List<String> fileNames)
	{
		String fileName = attachment.getOriginalFileName();
		// Without an original name, the last component of the stored path is used.
		if (fileName == null)
			fileName = Paths.get(attachment.getFilePath()).getFileName().toString();
		return createUniqueFileName(fileName, fileNames);
	}

	/**
	 * Recursive. A null prefix means the top directory adds no folder segment, so children of
	 * root/ are stored as "a/f" rather than "root/a/f". For a directory the return value is its
	 * number of direct children, so an empty directory returns 0; a file returns 1.
	 */
	protected int addEntryToZip(File sourceFile, String prefix, ZipOutputStream zipOut) throws IOException
	{
		if (sourceFile.isDirectory()) {
			if (prefix == null)
				prefix = "";
			else if ("".equals(prefix))
				prefix = sourceFile.getName() + "/";
			else
				prefix += sourceFile.getName() + "/";
			File[] files = sourceFile.listFiles();
			for (File file : files)
				addEntryToZip(file, prefix, zipOut);
			return files.length;
		}
		else {
			String fileName;
			if (prefix == null)
				fileName = "";
			else
				fileName = prefix;
			fileName += sourceFile.getName();
			zipOut.putNextEntry(new ZipEntry(fileName));
			try (InputStream in = new FileInputStream(sourceFile)) {
				StreamUtils.copy(in, zipOut);
			}
			zipOut.closeEntry();
			return 1;
		}
	}

	protected boolean addAttachmentAsZip(Attachment attachment, ZipOutputStream zipOut, String filesBaseDir, List<String> fileNames) throws IOException
	{
		if (attachment.getType() != Attachment.Type.ZIP)
			return false;
		// A ZIP attachment's filePath points inside a directory; that whole parent directory,
		// taken relative to filesBaseDir, is packed.
		String sourceDirName = new File(attachment.getFilePath()).getParent();
		File sourceDir = new File(filesBaseDir + sourceDirName);
		if (!sourceDir.exists()) {
			log.warn(String.format("Directory \"%s\" no longer exists.", sourceDir));
			return false;
		}

		// create attachment file as temporary zip file
		File attachmentZipfile = File.createTempFile(String.format("Files_attachment_%d_", attachment.getId()), "zip");
		boolean filesAdded = false;
		try {
			try (OutputStream out = new FileOutputStream(attachmentZipfile); ZipOutputStream attachmentZipOut = new ZipOutputStream(out)) {
				// The nested archive is written and closed completely before being copied, because
				// its bytes are needed as a single entry in the outer stream. An empty source
				// directory leaves filesAdded false, so no entry is written.
				filesAdded = addEntryToZip(sourceDir, null, attachmentZipOut) > 0;
			}

			// Copy temporary zip file to the main zip file
			if (filesAdded) {
				String fileName = attachment.getOriginalFileName();
				if (fileName == null)
					fileName = Paths.get(sourceDirName + ".zip").getFileName().toString();
				fileName = createUniqueFileName(fileName, fileNames);
				zipOut.putNextEntry(new ZipEntry(fileName));
				try (InputStream in = new FileInputStream(attachmentZipfile)) {
					StreamUtils.copy(in, zipOut);
				}
				zipOut.closeEntry();
			}
		} finally {
			// The temporary file is deleted whether or not copying succeeded.
			attachmentZipfile.delete();
		}
		return filesAdded;
	}

	protected void getAttachmentsAsZipFile(Long testId, Project project) throws IOException
	{
		getAttachmentsAsZipFile(testId, project, null);
	}

	protected void getAttachmentsAsZipFile(Long testId, Project project, List<Long> attachmentIds) throws IOException
	{
		boolean zipAll = (attachmentIds == null);
		// Called before the attachments are looked up.
		projectService.canAccessProject(project);

		TestAttachments testAttachments = testService.getTestAttachmentsByTestIdAndProject(testId, project);
		if (testAttachments == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// The archive is built on disk because the Content-Length header needs its final size,
		// which is known only after the zip stream is closed.
		File tempZipfile = File.createTempFile(String.format("Attachments_test_%d_", testId), "zip");
		try {
			boolean filesAdded = false;
			List<String> fileNames = new ArrayList<>();
			try (OutputStream out = new FileOutputStream(tempZipfile); ZipOutputStream zipOut = new ZipOutputStream(out)) {
				// Attachment paths are stored relative to the configured upload directory and are
				// appended to it here.
				String filesBaseDir = PropertiesReader.reportsUploadDirPath + File.separator;
				for (Attachment attachment : testAttachments.getAttachments()) {
					// Read as (not selected) or (type not belonging to the test): either condition
					// skips the attachment.
					if (!zipAll && !attachmentIds.contains(attachment.getId()) || !attachment.getType().isBelongToTest())
						continue;

					if (attachment.getType() == Attachment.Type.ZIP) {
						if (addAttachmentAsZip(attachment, zipOut, filesBaseDir, fileNames))
							filesAdded = true;
						continue;
					}

					// Missing files are logged and skipped rather than failing the whole download.
					File file = new File(filesBaseDir + attachment.getFilePath());
					if (!file.exists()) {
						log.warn(String.format("File \"%s\" no longer exists.", file));
						continue;
					}
					String fileName = createUniqueFileName(attachment, fileNames);
					zipOut.putNextEntry(new ZipEntry(fileName));
					try (InputStream in = new FileInputStream(file)) {
						StreamUtils.copy(in, zipOut);
					}
					zipOut.closeEntry();
					filesAdded = true;
				}
				// If nothing was added, a placeholder entry is written so the client still
				// receives a valid, non-empty archive.
				if (!filesAdded) {
					log.warn(String.format("getAttachmentsAsZipFile(\"%d\", %d) - returned empty ZIP file.", project.getId(), testId));
					zipOut.putNextEntry(new ZipEntry("_readme.txt"));
					zipOut.write("No files found.".getBytes());
					zipOut.closeEntry();
				}
			}

			String returnedZipName = String.format("test_id_%d_attachments.zip", testId);

			response.setContentType("application/octet-stream");
			// The file length is cast to int for the header.
			response.setContentLength((int) tempZipfile.length());
			response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + returnedZipName);

			OutputStream responseOut = response.getOutputStream();
			try (InputStream in = new FileInputStream(tempZipfile)) {
				StreamUtils.copy(in, responseOut);
			}
			responseOut.flush();
		} finally {
			// Runs after streaming, or on any failure after the temp file was created.
			tempZipfile.delete();
		}
	}

	protected void getAttachmentsAsZipFile(Long testId, Long projectId) throws IOException
	{
		Project project = projectService.findById(projectId);
		if (project == null) {
			// An unknown project id results in a 404 status with no body.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		getAttachmentsAsZipFile(testId, project);
	}

	protected void getAttachmentsAsZipFile(Long testId, String projectName) throws IOException
	{
		Project project = projectService.findByName(projectName);
		if (project == null) {
			// An unknown project name likewise results in a 404 status with no body.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		getAttachmentsAsZipFile(testId, project);
	}
}
