/*
 * Reads and stores the Jira configuration of the project the current user has selected. Both
 * endpoints get that project from ProjectService and use it as the key into JiraConfigRepository,
 * so each project has its own configuration.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.entities.server.JiraConfig;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.repository.interfaces.JiraConfigRepository;
import com.torlelin.manager.service.interfaces.ProjectService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/jiraConfig")
public class JiraConfigRestController {

    @Autowired
    private JiraConfigRepository jiraConfigRepository;

    @Autowired
    private ProjectService projectService;

    /**
     * Returns null when no project is selected, and that null is what the repository is queried or
     * saved with.
     */
    protected Project getCurrentProject() {
        Optional<Project> optionalProject = projectService.getSelectedProject();
        return optionalProject.isPresent() ? optionalProject.get() : null;
    }

    @RequestMapping(method = RequestMethod.GET)
    public JiraConfig get() {
        // The response body is null when the selected project has no configuration stored.
        Optional<JiraConfig> optionalJiraConfig = jiraConfigRepository.findByProject(getCurrentProject());
        return optionalJiraConfig.isPresent() ? optionalJiraConfig.get() : null;
    }

    @RequestMapping(method = RequestMethod.POST)
    public JiraConfig save(@RequestBody JiraConfig jiraConfig) {
        // Any project the client sent is replaced with the selected one, so a configuration is
        // always saved against the current selection.
        jiraConfig.setProject(getCurrentProject());
        return jiraConfigRepository.save(jiraConfig);
    }

}
