/*
 * Carries a user's name, project names, selected project and cloud-admin flag to the client.
 * Values are fixed by a constructor and read through getters only, and unknown JSON fields are
 * ignored.
 */
package com.torlelin.manager.entities.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDto {

    private String username;

    private List<String> projects;

    private String selectedProjectName;

    private Boolean cloudAdmin;

    public UserDto(String username, List<String> projects, String selectedProjectName, Boolean cloudAdmin) {
        this.username = username;
        this.projects = projects;
        this.selectedProjectName = selectedProjectName;
        this.cloudAdmin = cloudAdmin;
    }

    /**
     * Leaves selectedProjectName and cloudAdmin null.
     */
    public UserDto(String username, List<String> projects) {
        this(username, projects, null, null);
    }

    public String getUsername() {
        return username;
    }

    public List<String> getProjects() {
        return projects;
    }

    public String getSelectedProjectName() {
        return selectedProjectName;
    }

    public Boolean getCloudAdmin() {
        return cloudAdmin;
    }

}
