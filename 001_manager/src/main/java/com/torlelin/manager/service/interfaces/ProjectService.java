package com.torlelin.manager.service.interfaces;

import com.torlelin.manager.config.security.cloud.CloudProject;
import com.torlelin.manager.entities.client.ProjectsStorageSummary;
import com.torlelin.manager.entities.server.Attachment;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestAttachments;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.security.access.AccessDeniedException;

public interface ProjectService {

    /**
     * Name of the fallback project; normalizeProjectName and the name lookups compare against
     * names like this one.
     */
    public final static String DEFAULT_PROJECT_NAME = "default";

    /**
     * Creates project if needed, creates project tables, etc.
     */
    public void initProjectAndTables(String projectName);

    public Project createProject(String name);

    public boolean isProjectExists(String name);

    /**
     * Get project by ID.
     *
     * @param id project ID
     * @return {@link Project} instance.
     */
    public Project findById(Long id);

    /**
     * Get project by name. See {@link #findById(Long)}
     *
     * @param name project name
     * @return {@link Project} instance.
     */
    public Project findByName(String name);

    /**
     * Change a given project name to correct name
     * i.e.: remove prefix / postfix like spaces
     *
     * @param name project name
     * @return normalized project name
     */
    public String normalizeProjectName(String name);

    /**
     * Checks that the given project can be accessed.
     *
     * @param projectName project name
     */
    public void canAccessProject(String projectName);

    /**
     * Checks that the given project can be accessed.
     *
     * @param project {@link Project} instance (may be detached)
     */
    public void canAccessProject(Project project);

    /**
     * Returns the project table name.
     */
    public String getProjectTestTableName(String projectName);

    /**
     * Returns the currently selected project test table name given by
     * {@link #getProjectTestTableName(String)} of the current project name.
     */
    public String getSelectedProjectTestTableName();

    /**
     * Extract project name from request attributes. Available on secured requests.
     */
    public String getSelectedProjectName();

    /**
     * Extract project id from request attributes. Available on secured requests.
     */
    public Long getSelectedProjectId();

    /**
     * Optional counterpart of getSelectedProjectId and getSelectedProjectName; callers must handle
     * the empty case themselves.
     */
    public Optional<Project> getSelectedProject();

    /**
     * Takes the current and the new name as plain strings; the storage summary and the table names
     * are looked up by project, not passed here.
     */
    public void renameProject(String projectName, String newProjectName);

    public ProjectsStorageSummary getStorageSummary();

    public Project updateProject(Map<String, Object> updateAttributes);

    /**
     * Returns a boolean, where checkCurrentUserIsCloudAdmin signals the same question by throwing.
     */
    boolean currentUserIsCloudAdmin();

    /**
     * Declares Spring Security's AccessDeniedException, so a denial unwinds the caller instead of
     * returning a value.
     */
    void checkCurrentUserIsCloudAdmin() throws AccessDeniedException;

    public List<Project> findAll();

    public void evictProjectsFromCache();

    /**
     * Counts number of tests in given project.
     */
    public int countTests(Project project);

    /**
     * Updates storage for the given project
     *
     * @param projectId the project's id
     * @param deltaSize total size in bytes of items added (+) or deleted (-)
     */
    public void updateAttachmentSize(long projectId, long deltaSize);

    /**
     * Checks whether the maximum attachment size is reached and deletes attachments above it.
     */
    void deleteAttachmentsAboveMaxAllowed();

    /**
     * Delete items and lower size beneath maximum allowed size.
     */
    public void deleteAttachmentsAboveMaxAllowed(Project project);

    /**
     * Delete all given {@link TestAttachments} and {@link Attachment}s from database and file system for given project.
     */
    public void deleteAttachments(Project project, List<TestAttachments> testAttachments, List<Attachment> attachments, boolean updateTests);

    /**
     * Deletes attachments from disk only.
     */
    public void deleteAttachmentsFromDisk(List<Attachment> attachments);

    /**
     * Single-attachment shortcut: passes no TestAttachments, wraps the attachment in an immutable
     * one-element list and always passes updateSize = true.
     */
    public default void deleteAttachment(Project project, Attachment attachment) {
        deleteAttachments(project, Collections.emptyList(), Collections.singletonList(attachment), true);
    }

    /**
     * Get all projects for a given tenant either with active license or not.
     *
     * @param onlyNotInReporter leave out the projects this server already has.
     * @return list of cloud projects
     */
    public List<CloudProject> getCloudProjects(boolean onlyNotInReporter);


    /**
     * Create a new project and the relevant DB tables associated with that project.
     *
     * @param name the name of the new project
     * @return The newly created project as managed entity object.
     */
    public Project createAndInitProjectTables(String name);
}
