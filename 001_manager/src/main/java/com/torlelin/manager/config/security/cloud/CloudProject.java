package com.torlelin.manager.config.security.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A project as the cloud reports it: for a user, with the user's admin flag in it; in the cloud's
 * project list, with its active flag.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudProject {

    private String name;
    private boolean projectAdmin;
    private boolean active = true;

    public CloudProject() {
    }

    public CloudProject(String name, boolean projectAdmin) {
        this.name = name;
        this.projectAdmin = projectAdmin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isProjectAdmin() {
        return projectAdmin;
    }

    public void setProjectAdmin(boolean projectAdmin) {
        this.projectAdmin = projectAdmin;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
