/*
 * A plain bean that Jackson fills from the cloud's user reply and drops unknown fields.
 * ManagerAuthentication reads the name, the admin flag and the project list from it, and
 * ManagerAuthenticationFilter also builds one by hand for the anonymous user.
 */
package com.torlelin.manager.config.security.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as the cloud reports it: the name, the cloud-admin flag and the user's projects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudUser {

    private String username;
    private boolean cloudAdmin;
    /**
     * Starts as an empty list, so a reply without projects still yields a list and the filter then
     * selects "default". The constructor and the setter store whatever list they are given, as it
     * is.
     */
    private List<CloudProject> projects = new ArrayList<>();

    public CloudUser() {
    }

    /**
     * Used for the "none" policy's anonymous user: empty name, not an admin, one "default"
     * project.
     */
    public CloudUser(String username, boolean cloudAdmin, List<CloudProject> projects) {
        this.username = username;
        this.cloudAdmin = cloudAdmin;
        this.projects = projects;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isCloudAdmin() {
        return cloudAdmin;
    }

    public void setCloudAdmin(boolean cloudAdmin) {
        this.cloudAdmin = cloudAdmin;
    }

    public List<CloudProject> getProjects() {
        return projects;
    }

    public void setProjects(List<CloudProject> projects) {
        this.projects = projects;
    }
}
