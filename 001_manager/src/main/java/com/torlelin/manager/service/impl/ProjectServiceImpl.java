/*
 * Manages reporter projects: creates them on first use with protected keys, a default test view
 * and a test table, and looks them up by id or normalized name by filtering one cached list of all
 * projects. It also checks access against the current Spring Security authentication and runs
 * admin-only rename, update and storage-summary operations. A scheduled job trims attachments from
 * projects above their size limit, taking the oldest first in batches. Each batch deletes rows and
 * adjusts counters in its own transaction, then removes the files asynchronously. Internal calls
 * go through the self proxy so that caching, transaction and async annotations take effect.
 */
package com.torlelin.manager.service.impl;

import com.torlelin.manager.api.TestUrls;
import com.torlelin.manager.config.security.CloudAdminProjectListGrabber;
import com.torlelin.manager.config.security.ManagerAuthentication;
import com.torlelin.manager.config.security.cloud.CloudProject;
import com.torlelin.manager.entities.client.ProjectsStorageSummary;
import com.torlelin.manager.entities.server.Attachment;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestAttachments;
import com.torlelin.manager.repository.interfaces.AttachmentRepository;
import com.torlelin.manager.repository.interfaces.ProjectRepository;
import com.torlelin.manager.repository.interfaces.TestAttachmentsRepository;
import com.torlelin.manager.repository.interfaces.TestRepository;
import com.torlelin.manager.service.interfaces.KeyService;
import com.torlelin.manager.service.interfaces.ProjectService;
import com.torlelin.manager.service.interfaces.TestService;
import com.torlelin.manager.service.interfaces.TestViewService;
import com.torlelin.manager.utils.PropertiesReader;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileSystemUtils;

@Service
@CacheConfig(cacheNames = "projects")
public class ProjectServiceImpl implements ProjectService {

	private static final Logger log = LoggerFactory.getLogger(ProjectServiceImpl.class);

	public static final String PROJECT_ATTRIBUTE_NAME = "ReporterProject";

	@Lazy
	@Autowired
	private ProjectService self;

	@Autowired
	private ProjectRepository projectRepository;

	@Autowired
	private TestRepository testRepository;

	@Autowired
	private TestAttachmentsRepository testAttachmentsRepository;

	@Autowired
	private AttachmentRepository attachmentRepository;

	@Lazy
	@Autowired
	private KeyService keyService;

	@Autowired
	private TestService testService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private UserServiceImpl userService;

	@Autowired
	private TestViewService testViewService;

	@Lazy
	@Autowired
	private CloudAdminProjectListGrabber cloudAdminProjectListGrabber;

	@Override
	public void initProjectAndTables(String selectedProject) {
		// With the "none" security policy no project is ever created here, so getSelectedProject
		// may return an empty Optional.
		if ("none".equals(PropertiesReader.managerSecurityPolicy)) {
			return;
		}

		if (selectedProject == null || selectedProject.isEmpty()) {
			log.debug("ManagerAuthentication::initProjectAndTables will not init tables, selected project is empty");
		} else {
			String normalizedProjectName = normalizeProjectName(selectedProject);
			log.trace("ManagerAuthentication::initProjectAndTables to {}", normalizedProjectName);

			// Holds the check and the creation under one lock so two concurrent requests for the
			// same new name cannot both create it. createAndInitProjectTables takes the same lock.
			synchronized (this) {
				if (!isProjectExists(normalizedProjectName)) {
					Project project = self.createProject(normalizedProjectName);

					testRepository.createTestTableIfNotExists(project);
					// Clears the cache again after the table exists, so the next findAll rereads
					// the repository.
					self.evictProjectsFromCache();
				}
			}
		}
	}

	/**
	 * Saves the project, then its protected keys and default test view, in one transaction.
	 * Callers pass an already normalized name. The whole cache is cleared after the method
	 * returns.
	 */
	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public Project createProject(String projectName) {
		Project project = new Project(projectName);
		project = projectRepository.save(project);
		log.info("Project \"{}s\" created: {}", projectName, project.getId());

		keyService.createProtectedKeys(project);

		testViewService.createDefaultTestView(project);

		return project;
	}

	@Override
	public boolean isProjectExists(String projectName) {
		// Depends on the cached list from findAll, so it only sees projects loaded since the last
		// eviction.
		return findByName(projectName) != null;
	}

	@Override
	public Project findById(Long projectId) {
		// Scans the cached list linearly and throws EntityNotFoundException when nothing matches,
		// including when projectId is null.
		return self.findAll()
			.stream()
			.filter(p -> p.getId().equals(projectId))
			.findFirst()
			.orElseThrow(() -> new EntityNotFoundException(String.format("Project ID %d does not exists", projectId)));
	}

	@Override
	public Project findByName(String name) {
		// The name must not be null. Stored names are normalized on create and rename, so both
		// sides compare in normalized form. Returns null when no project matches.
		String normalizedName = normalizeProjectName(name);
		return self.findAll().stream().filter(p -> normalizedName.equals(p.getName())).findFirst().orElse(null);
	}

	@Override
	public String normalizeProjectName(String projectName) {
		// Only one trailing slash is removed: "alpha/" becomes "alpha", but "alpha//" becomes
		// "alpha/" before TestUrls normalizes it.
		if (projectName.endsWith("/")) {
			projectName = projectName.substring(0, projectName.length() - 1);
		}
		return TestUrls.normalizeProjectName(projectName);
	}

	/**
	 * The nornalized flag says projectName is already normalized, as it is when taken from a
	 * Project. In that case each of the user's project names is normalized before comparing;
	 * otherwise the raw strings must match exactly.
	 */
	protected void canAccessProject(String projectName, boolean nornalized) {
		boolean canAccess;
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof ManagerAuthentication) {
			ManagerAuthentication managerAuthentication = (ManagerAuthentication) authentication;

			if (managerAuthentication.isCloudAdmin()) {
				// Cloud admin gets access to all projects
				canAccess = true;
			} else {
				canAccess = managerAuthentication.getProjectNames().stream().anyMatch(p -> {
					return nornalized ? normalizeProjectName(p).equals(projectName) : p.equals(projectName);
				});
			}
		} else {
			// Any authentication that is not a ManagerAuthentication, or none at all, may reach
			// only the "default" project.
			canAccess = "default".equals(normalizeProjectName(projectName));
		}

		if (!canAccess) {
			throw new AccessDeniedException("You have no permission to access the desired project.");
		}
	}

	@Override
	public void canAccessProject(String projectName) {
		canAccessProject(projectName, false);
	}

	@Override
	public void canAccessProject(Project project) {
		canAccessProject(project.getName(), true);
	}

	@Override
	public String getProjectTestTableName(String projectName) {
		if (projectName == null) {
			return getSelectedProjectTestTableName();
		} else {
			// The named project must exist; findByName returns null for an unknown name.
			return findByName(projectName).getTableName();
		}
	}

	@Override
	public String getSelectedProjectTestTableName() {
		// Requires a selected project to resolve; Optional.get throws when it is empty.
		return getSelectedProject().get().getTableName();
	}

	@Override
	public String getSelectedProjectName() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String name;
		if (authentication instanceof ManagerAuthentication) {
			ManagerAuthentication managerAuthentication = (ManagerAuthentication) authentication;
			name = managerAuthentication.getSelectedProjectName();
		} else {
			// The fallback name is returned as is and is not normalized.
			name = "default";
		}

		return name;
	}

	@Override
	public Long getSelectedProjectId() {
		Optional<Project> optionalProject = getSelectedProject();
		if (optionalProject.isPresent()) {
			return optionalProject.get().getId();
		} else {
			return null;
		}
	}

	@Override
	public Optional<Project> getSelectedProject() {
		Optional<Project> result = null;
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof ManagerAuthentication) {
			ManagerAuthentication managerAuthentication = (ManagerAuthentication) authentication;
			String projectName = managerAuthentication.getSelectedProjectName();
			Project project = findByName(projectName);
			if (project == null) {
				// Create the selected project on first use
				self.initProjectAndTables(projectName);
				// Looks the project up again because initProjectAndTables returns nothing. The
				// result can still be null for an empty name or under the "none" policy.
				project = findByName(projectName);
			}
			result = Optional.ofNullable(project);
		} else {
			// Without a ManagerAuthentication the "default" project is only looked up, never
			// created.
			result = Optional.ofNullable(findByName("default"));
		}
		return result;
	}

	@Override
	public boolean currentUserIsCloudAdmin() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		boolean result = false;
		if (authentication instanceof ManagerAuthentication) {
			ManagerAuthentication managerAuthentication = (ManagerAuthentication) authentication;
			result = managerAuthentication.isCloudAdmin();
		}
		log.debug("currentUserIsCloudAdmin(): {}", result);
		return result;
	}

	@Override
	public void checkCurrentUserIsCloudAdmin() {
		if (!currentUserIsCloudAdmin()) {
			throw new AccessDeniedException("User must be cloudAdmin");
		}
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public void renameProject(String oldName, String newName) {
		checkCurrentUserIsCloudAdmin();

		String oldNormalizedName = normalizeProjectName(oldName);
		// Reads the repository directly rather than the cache, so both existence checks see the
		// current database rows.
		Optional<Project> optionalProject = projectRepository.findByName(oldNormalizedName);
		if (!optionalProject.isPresent()) {
			log.debug("Project name: " + oldName + " not found in projects, return ok.");
			// We just ignore this command
			return;
		}

		String newNormalizedName = normalizeProjectName(newName);
		// Renaming to a name that normalizes to the same value also fails. For example, renaming
		// "a" to "a/" yields "a", which already exists.
		if (projectRepository.findByName(newNormalizedName).isPresent()) {
			throw new EntityExistsException(String.format("Project \"%s\" already exists.", newNormalizedName));
		}

		Project project = optionalProject.get();
		project.setName(newNormalizedName);
		projectRepository.save(project);

	}

	protected String getCurrentUserName() {
		String result = null;
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof ManagerAuthentication) {
			ManagerAuthentication managerAuthentication = (ManagerAuthentication) authentication;
			// Returns null for any other authentication type.
			result = managerAuthentication.getUsername();
		}
		return result;
	}

	@Override
	public ProjectsStorageSummary getStorageSummary() {
		checkCurrentUserIsCloudAdmin();

		int projectCount = 0;
		long currentUsage = 0;
		long maxAllowed = 0;
		// Expects one row of three values: project count, current attachment usage in bytes, and
		// the maximum allowed. Null values become 0.
		Object result = projectRepository.getAttachmentStorage();
		if (result != null) {
			Object[] values = (Object[]) result;
			projectCount = values[0] == null ? 0 : ((Number) values[0]).intValue();
			// Integer division to MB rounds down: 5,242,880 bytes gives 5, and 1,048,575 gives 0.
			// The maximum on the next line is passed through unconverted.
			currentUsage = values[1] == null ? 0 : ((Number) values[1]).longValue() / (1024 * 1024);
			maxAllowed = values[2] == null ? 0 : ((Number) values[2]).longValue();
		}

		String uploadDirPath = PropertiesReader.reportsUploadDirPath;
		long diskTotal = 0;// diskTotal is in MB!
		long diskAvail = 0;
		File uploadDir = new File(uploadDirPath);
		try {
			uploadDirPath = uploadDir.getAbsolutePath();
			// If the file store cannot be read, for example because the directory is missing, the
			// error is logged. Disk figures stay 0, while the path is already absolute.
			FileStore fileStore = Files.getFileStore(uploadDir.toPath());
			diskTotal = fileStore.getTotalSpace() / (1024 * 1024);
			diskAvail = fileStore.getUsableSpace() / (1024 * 1024);
		} catch (Exception e) {
			log.error("", e);
		}

		return new ProjectsStorageSummary(projectCount, uploadDirPath, currentUsage, maxAllowed, diskTotal, diskAvail);
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public Project updateProject(Map<String, Object> values) {
		checkCurrentUserIsCloudAdmin();

		// The "id" value must be an Integer, otherwise the cast throws, and the project must exist
		// for get() to succeed.
		int id = ((Integer) values.get("id")).intValue();

		Project project = projectRepository.findById((long) id).get();
		// Only keys present in the map are applied. Sending a value equal to the current one still
		// counts as a change and triggers a save and a log line.
		boolean changed = false;

		Boolean allowNewKeysFromCode = (Boolean) values.get("allowNewKeysFromCode");
		if (allowNewKeysFromCode != null) {
			project.setAllowNewKeysFromCode(allowNewKeysFromCode);
			changed = true;
		}

		Integer attachmentsMaxAllowedSize = (Integer) values.get("attachmentsMaxAllowedSize");
		if (attachmentsMaxAllowedSize != null) {
			// Stored in MB; deleteAttachmentsAboveMaxAllowed multiplies it by 1024 * 1024 to
			// compare with byte totals.
			long newMaxAllowed = attachmentsMaxAllowedSize.longValue();
			project.setAttachmentsMaxAllowedSize(newMaxAllowed);
			changed = true;
		}

		Boolean allowUsersDeteleTests = (Boolean) values.get("allowUsersDeteleTests");
		if (allowUsersDeteleTests != null) {
			project.setAllowUsersDeteleTests(allowUsersDeteleTests);
			changed = true;
		}

		if (changed) {
			project = projectRepository.save(project);
			log.info("Project ({}, \"{}\") changed by \"{}\", values: {}", project.getId(), project.getName(), userService.getCurrentUserName(), values);
		}

		return project;
	}

	@Override
	@Cacheable
	public List<Project> findAll() {
		return projectRepository.findAll();
	}

	@Override
	@CacheEvict(allEntries = true)
	public void evictProjectsFromCache() {

	}

	@Override
	public int countTests(Project project) {
		return testRepository.countTests(project);
	}

	@Override
	public void updateAttachmentSize(long projectId, long deltaSize) {
		// deltaSize is added to the stored total; deleteAttachments passes a negative value.
		projectRepository.updateAttachmentSize(projectId, deltaSize);
	}

	@Value("${delete.attachments.max-test-attachments:100}")
	private int deleteAttachmentsMaxTestAttachments = 100;

	@Value("${delete.attachments.max-attachments:200}")
	private int deleteAttachmentsMaxAttachments = 200;

	@Override
	@Scheduled(cron = "${delete.attachments.cron:0 0,30 * * * *}")
	public void deleteAttachmentsAboveMaxAllowed() {
		List<Project> projects = projectRepository.withAttachmentsAboveMaxAllowed();
		for (Project project : projects) {
			deleteAttachmentsAboveMaxAllowed(project);
		}
	}

	/**
	 * Caps the combined number of attachment groups and standalone attachments in one batch.
	 */
	private static int DELETE_ATTACHMENTS_BATCH_SIZE = 2000;

	/**
	 * One batch of rows to delete, plus bytesToDelete, the amount still owed after the batch. That
	 * value is negative when the last item overshoots.
	 */
	private static class DeleteAttachmentBatch {

		List<TestAttachments> testAttachmentsToDelete;
		List<Attachment> attachmentsToDelete;
		long bytesToDelete;

		boolean hasAttachments() {
			return !testAttachmentsToDelete.isEmpty() || !attachmentsToDelete.isEmpty();
		}

		long getAttachmentsSize() {
			long result = 0;
			for (TestAttachments testAttachments : testAttachmentsToDelete) {
				result += testAttachments.getSize();
			}
			for (Attachment attachment : attachmentsToDelete) {
				result += attachment.getSize();
			}
			return result;
		}
	}

	/**
	 * Takes the oldest attachment groups first and stops at the first one that covers the debt.
	 * For example, with 300 bytes owed and groups of 100, 150 and 200, the remaining amount goes
	 * 200, 50, -150. The loop stops at index 3, and a page of five groups is cut to those three.
	 */
	private DeleteAttachmentBatch prepareAttachmentBatch(Project project, long bytesToDelete) {
		DeleteAttachmentBatch result = new DeleteAttachmentBatch();

		List<TestAttachments> testAttachmentsToDelete = testAttachmentsRepository.findByProjectOrderByCreateTimeAsc(project,
			new PageRequest(0, DELETE_ATTACHMENTS_BATCH_SIZE));
		// First take the attachment groups that belong to a test
		if (!testAttachmentsToDelete.isEmpty()) {

			int index = 0;
			for (TestAttachments testAttachments : testAttachmentsToDelete) {
				++index;
				bytesToDelete -= testAttachments.getSize();
				if (bytesToDelete <= 0) {
					break;
				}
			}
			// When the loop runs through the whole page without covering the debt, index equals
			// size and the page is kept whole.
			if (index < testAttachmentsToDelete.size()) {
				testAttachmentsToDelete = testAttachmentsToDelete.subList(0, index);
			}
		}

		// If we still need to delete something, and we have space left in the batch,
		// take some more attachments
		List<Attachment> attachmentsToDelete = new ArrayList<>();
		// Standalone attachments fill only the slots left in the batch. For example, 2 groups
		// leave room for up to 1,998 attachments, taken in id order.
		if (bytesToDelete > 0 && testAttachmentsToDelete.size() < DELETE_ATTACHMENTS_BATCH_SIZE) {
			int count = DELETE_ATTACHMENTS_BATCH_SIZE - testAttachmentsToDelete.size();
			attachmentsToDelete = attachmentRepository.findByProjectOrderById(project,
				new PageRequest(0, count));
			int index = 0;
			for (Attachment attachment : attachmentsToDelete) {
				++index;
				bytesToDelete -= attachment.getSize();
				if (bytesToDelete <= 0) {
					break;
				}
			}
			if (index < attachmentsToDelete.size()) {
				attachmentsToDelete = attachmentsToDelete.subList(0, index);
			}
		}

		result.testAttachmentsToDelete = testAttachmentsToDelete;
		result.attachmentsToDelete = attachmentsToDelete;
		result.bytesToDelete = bytesToDelete;
		return result;
	}

	@Override
	public void deleteAttachmentsAboveMaxAllowed(Project project) {
		// Converts the MB limit to bytes. For example, 12,000,000 bytes used with a limit of 10
		// gives 12,000,000 - 10,485,760 = 1,514,240 bytes to free. A limit of 0 makes every stored
		// byte count as excess.
		long bytesToDelete = project.getAttachmentsCurrentTotalSize()
			- project.getAttachmentsMaxAllowedSize() * (1024 * 1024);
		if (bytesToDelete <= 0) {
			return;
		}
		log.info("deleteAttachmentsAboveMaxAllowed({}) - begin", project.getId());

		while (bytesToDelete > 0) {

			// Each pass queries from page 0 again. This works only because the previous batch was
			// deleted and committed through self.
			DeleteAttachmentBatch batch = prepareAttachmentBatch(project, bytesToDelete);
			if (batch.hasAttachments()) {
				long start = System.currentTimeMillis();

				self.deleteAttachments(project, batch.testAttachmentsToDelete, batch.attachmentsToDelete, true);

				log.info("attachments batch deleted, testAttachments: {}, attachments: {}, bytes: {}, took {}ms",
					batch.testAttachmentsToDelete.size(), batch.attachmentsToDelete.size(),
					batch.getAttachmentsSize(), System.currentTimeMillis() - start);
			} else {
				// Nothing left to delete
				break;
			}
			bytesToDelete = batch.bytesToDelete;
		}

		log.info("deleteAttachmentsAboveMaxAllowed({}) - end", project.getId());
	}

	private void deleteAttachmentFromDisk(Attachment attachment) {
		if (attachment.getType() == Attachment.Type.ZIP) {
			// A ZIP attachment is removed together with its whole parent folder. Paths are plain
			// string concatenations, so the separator must come from the upload dir or from the
			// file path.
			File folderFile = new File(PropertiesReader.reportsUploadDirPath + attachment.getFilePath()).getParentFile();
			FileSystemUtils.deleteRecursively(folderFile);
		} else {
			File file = new File(PropertiesReader.reportsUploadDirPath + attachment.getFilePath());
			file.delete();
		}
	}

	@Override
	@Async
	public void deleteAttachmentsFromDisk(List<Attachment> attachments) {
		for (Attachment attachment : attachments) {
			deleteAttachmentFromDisk(attachment);
			log.info("Attachment \"{}\" deleted.", attachment.getFilePath());
		}
	}

	@Override
	@Transactional
	public void deleteAttachments(Project project, List<TestAttachments> testAttachmentsToDelete,
		List<Attachment> attachmentsToDelete,
		boolean updateTests) {
		List<Attachment> attachmentsToDeleteFromDisk = new ArrayList<>();
		long projectDeltaSize = 0;
		if (!testAttachmentsToDelete.isEmpty()) {
			testAttachmentsRepository.delete(testAttachmentsToDelete);
			for (TestAttachments testAttachments : testAttachmentsToDelete) {
				attachmentsToDeleteFromDisk.addAll(testAttachments.getAttachments());
				// Only attachments whose type belongs to a test lower the test's count. The
				// group's size is counted toward the project but not the test.
				int attachmentCount = (int) testAttachments.getAttachments().stream().filter(a -> a.getType().isBelongToTest()).count();
				projectDeltaSize += testAttachments.getSize();
				// With updateTests false the per-test counters are left alone, but the project
				// total is still reduced.
				if (updateTests && attachmentCount > 0) {
					testRepository.updateAttachmentCountAndSize(
						project.getId(),
						testAttachments.getTestId(),
						-attachmentCount,
						0 // Not an attachment, don't look into the size
					);
				}
			}
		}
		if (!attachmentsToDelete.isEmpty()) {
			List<Long> ids = attachmentsToDelete.stream().map((a) -> a.getId()).collect(Collectors.toList());
			attachmentRepository.deleteByIdList(ids);

			attachmentsToDeleteFromDisk.addAll(attachmentsToDelete);

			for (Attachment attachment : attachmentsToDelete) {
				int attachmentCount = attachment.getType().isBelongToTest() ? 1 : 0;
				projectDeltaSize += attachment.getSize();
				if (updateTests) {
					// Skips the update when there is nothing to subtract or no owning test.
					if ((attachment.getSize() > 0 || attachmentCount > 0) && attachment.getTestId() != null) {
						testRepository.updateAttachmentCountAndSize(
							project.getId(),
							attachment.getTestId(),
							-attachmentCount,
							-attachment.getSize());
					}

				}
			}
		}

		// For example, groups of 100 and 150 plus a standalone attachment of 30 reduce the project
		// total by 280.
		if (projectDeltaSize != 0) {
			updateAttachmentSize(project.getId(), -projectDeltaSize);
		}

		// Files are queued last, after all row changes in this transaction have been issued.
		self.deleteAttachmentsFromDisk(attachmentsToDeleteFromDisk);
	}

	@Override
	public List<CloudProject> getCloudProjects(boolean onlyNotInReporter) {
		userService.checkCurrentUserIsCloudAdmin();

		List<CloudProject> result = cloudAdminProjectListGrabber.getCloudProjects(
			userService.getManagerAuthentication(),
			false);

		// Keeps only cloud projects whose normalized name matches no existing project in the
		// cached list.
		if (onlyNotInReporter) {
			List<Project> projects = self.findAll();
			result = result.stream().filter(cp -> {
				String normalizedName = normalizeProjectName(cp.getName());
				return projects.stream().noneMatch(p -> p.getName().equals(normalizedName));
			}).collect(Collectors.toList());
		}
		return result;
	}

	/**
	 * Unlike initProjectAndTables, this throws when the project exists and does not check the
	 * "none" security policy. It uses the same lock so the two cannot create the same project
	 * twice.
	 */
	@Override
	public Project createAndInitProjectTables(String projectName) {
		userService.checkCurrentUserIsCloudAdmin();

		String normalizedProjectName = normalizeProjectName(projectName);

		Project project = null;
		synchronized (this) {
			if (self.isProjectExists(normalizedProjectName)) {
				throw new EntityExistsException(String.format("Project \"%s\" already exists.", normalizedProjectName));
			}
			project = self.createProject(normalizedProjectName);
			testRepository.createTestTableIfNotExists(project);
			self.evictProjectsFromCache();
		}
		return project;
	}
}
