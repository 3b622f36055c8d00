/*
 * A JPA entity stored in jira_configs. It is keyed by a database-generated id and tied to one
 * project through a unique project_id column. It holds the Jira URL, the Jira project key, and the
 * user name and password stored with them.
 */
package com.torlelin.manager.entities.server;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The Jira connection settings of a project, one per project.
 */
@Entity
@Table(name = "jira_configs")
public class JiraConfig {

    /**
     * IDENTITY means the database assigns the id on insert, so it is null until the entity is
     * persisted.
     */
    @Id
    @Column(name = "jira_config_id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @OneToOne
    @JoinColumn(name = "project_id", unique = true)
    @JsonIgnore
    private Project project;

    @Column(name = "url")
    private String url;

    /**
     * Stored in project_key as a string. It is separate from the project_id link above.
     */
    @Column(name = "project_key")
    private String projectKey;

    @Column(name = "username")
    private String username;

    @Column(name = "password")
    private String password;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
