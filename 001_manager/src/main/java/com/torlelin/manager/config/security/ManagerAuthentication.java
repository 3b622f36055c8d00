package com.torlelin.manager.config.security;

import com.torlelin.manager.config.security.cloud.CloudProject;
import com.torlelin.manager.config.security.cloud.CloudUser;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * Who makes the request: the cloud's user, the credentials the cloud accepted for it (the
 * Authorization header), and the project selected. A cloud admin's project list also holds the
 * cloud's projects, once loaded.
 */
public class ManagerAuthentication extends AbstractAuthenticationToken {

    private final CloudUser cloudUser;
    private final String authorization;
    private String selectedProjectName;
    private List<CloudProject> adminProjects = Collections.emptyList();
    private boolean adminProjectsLoadedFromCloud;

    public ManagerAuthentication(CloudUser cloudUser, String authorization, String selectedProjectName) {
        super(Collections.emptyList());
        this.cloudUser = cloudUser;
        this.authorization = authorization;
        this.selectedProjectName = selectedProjectName;
        setAuthenticated(true);
    }

    public CloudUser getCloudUser() {
        return cloudUser;
    }

    public String getUsername() {
        return cloudUser.getUsername();
    }

    public boolean isCloudAdmin() {
        return cloudUser.isCloudAdmin();
    }

    /**
     * The user's projects, then the cloud's projects a cloud admin got, each name once.
     */
    public List<String> getProjectNames() {
        return Stream.concat(cloudUser.getProjects().stream(), adminProjects.stream())
                .map(CloudProject::getName).distinct().collect(Collectors.toList());
    }

    public String getSelectedProjectName() {
        return selectedProjectName;
    }

    public void setSelectedProjectName(String selectedProjectName) {
        this.selectedProjectName = selectedProjectName;
    }

    public boolean isAdminProjectsLoadedFromCloud() {
        return adminProjectsLoadedFromCloud;
    }

    public void setAdminProjects(List<CloudProject> adminProjects) {
        this.adminProjects = adminProjects;
        this.adminProjectsLoadedFromCloud = true;
    }

    @Override
    public Object getCredentials() {
        return authorization;
    }

    @Override
    public Object getPrincipal() {
        return getUsername();
    }
}
