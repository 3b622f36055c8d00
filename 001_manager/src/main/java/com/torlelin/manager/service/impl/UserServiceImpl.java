/*
 * Answers questions about the user behind the current Spring Security authentication: name,
 * cloud-admin status, project-admin status, project access and selected project. All of these
 * return null or false when the authentication is absent or of another type. Project names are
 * compared after normalization, and a cloud admin passes every access and project-admin check.
 * Dependencies are injected lazily.
 */
package com.torlelin.manager.service.impl;

import com.torlelin.manager.config.security.CloudAdminProjectListGrabber;
import com.torlelin.manager.config.security.ManagerAuthentication;
import com.torlelin.manager.config.security.cloud.CloudProject;
import com.torlelin.manager.config.security.cloud.CloudUser;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.service.interfaces.ProjectService;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl {

    @Lazy @Autowired private ProjectService projectService;
    @Lazy @Autowired private CloudAdminProjectListGrabber cloudAdminProjectListGrabber;

    public ManagerAuthentication getManagerAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Any other authentication type, or none, yields null, which every caller below treats as
        // "no user".
        if( authentication instanceof ManagerAuthentication ) {
            return (ManagerAuthentication) authentication;
        }
        return null;
    }

    public String getCurrentUserName() {
        ManagerAuthentication managerAuthentication = getManagerAuthentication();
        return managerAuthentication == null ? null : managerAuthentication.getUsername();
    }

    public boolean isCurrentUserCloudAdmin() {
        ManagerAuthentication managerAuthentication = getManagerAuthentication();
        return managerAuthentication != null && managerAuthentication.isCloudAdmin();
    }

    public void checkCurrentUserIsCloudAdmin() {
        if( ! isCurrentUserCloudAdmin() ) {
            throw new AccessDeniedException("User must be cloudAdmin");
        }
    }

    public boolean isCurrentUserProjectAdmin(String projectName) {
        ManagerAuthentication managerAuthentication = getManagerAuthentication();
        if( managerAuthentication == null ) {
            return false;
        }
        // A cloud admin is a project admin everywhere. Otherwise the first user project whose
        // normalized name matches decides.
        if( managerAuthentication.isCloudAdmin() ) {
            return true;
        }
        String normalizedName = normalizeProjectName(projectName);
        Optional<CloudProject> cloudProject = managerAuthentication.getCloudUser().getProjects().stream().
                filter(p -> normalizedName.equals(normalizeProjectName(p.getName()))).findFirst();
        return cloudProject.isPresent() && cloudProject.get().isProjectAdmin();
    }

    public boolean isCurrentUserProjectAdmin(Project project) {
        return isCurrentUserProjectAdmin(project.getName());
    }

    public boolean canAccessProject(String projectName) {
        ManagerAuthentication managerAuthentication = getManagerAuthentication();
        if( managerAuthentication == null ) {
            return false;
        }
        String normalizedName = normalizeProjectName(projectName);
        // Access means being a cloud admin or having any project whose normalized name matches.
        return managerAuthentication.isCloudAdmin() ||
                managerAuthentication.getCloudUser().getProjects().stream().
                        anyMatch(p -> normalizedName.equals(normalizeProjectName(p.getName())));
    }

    public void checkCurrentUserCanAccessProject(String projectName) {
        if( ! canAccessProject(projectName) ) {
            throw new AccessDeniedException("You have no permission to access the desired project.");
        }
    }

    public void checkCurrentUserCanAccessProject(Project project) {
        checkCurrentUserCanAccessProject(project.getName());
    }

    public Project getCurrentUserSelectedProject() {
        ManagerAuthentication managerAuthentication = getManagerAuthentication();
        if( managerAuthentication == null ) {
            return null;
        }
        // The selected project is created in storage the first time it is missing, then looked up
        // again.
        String projectName = managerAuthentication.getSelectedProjectName();
        Project project = projectService.findByName(projectName);
        if( project == null ) {
            projectService.initProjectAndTables(projectName);
            project = projectService.findByName(projectName);
        }
        return project;
    }

    private String normalizeProjectName(String projectName) {
        // A single trailing slash is removed before trimming. Spaces then become underscores and
        // the result is lowercased, so "My Project/" normalizes to "my_project".
        if( projectName.endsWith("/") ) {
            projectName = projectName.substring(0, projectName.length() -1);
        }
        return StringUtils.lowerCase(projectName.trim().replaceAll(" ", "_"));
    }

    /**
     * Grabs the admin projects from cloud for a cloud admin, if not loaded yet.
     */
    public void loadCloudProjects(ManagerAuthentication managerAuthentication) {
        if( managerAuthentication == null ) {
            return;
        }
        // Synchronizing on the authentication object stops concurrent requests sharing it from
        // loading at the same time. The cloud is queried only for a cloud admin whose projects are
        // not yet marked as loaded.
        synchronized (managerAuthentication) {
            CloudUser cloudUser = managerAuthentication.getCloudUser();
            if( cloudUser.isCloudAdmin() && ! managerAuthentication.isAdminProjectsLoadedFromCloud() ) {
                managerAuthentication.setAdminProjects(cloudAdminProjectListGrabber.getCloudProjects(managerAuthentication, true));
            }
        }
    }

    public void loadCloudProjects() {
        loadCloudProjects(getManagerAuthentication());
    }
}
