/*
 * Manages projects through ProjectService. The endpoints list projects, look one up by name with
 * an optional test count, rename one, update one from a field map, report storage use, list cloud
 * projects and create a project with its tables. Both read endpoints evict the service's project
 * cache before querying, so they return freshly loaded projects, and entities are turned into
 * ProjectDto before they leave the controller.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.config.security.cloud.CloudProject;
import com.torlelin.manager.entities.client.ProjectDto;
import com.torlelin.manager.entities.client.ProjectsStorageSummary;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.service.interfaces.ProjectService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/projects")
public class ProjectRestController {

    @Autowired
    private ProjectService projectService;

    /**
     * Each Project from findAll is converted with ProjectDto.fromProject, in the order the service
     * returns them.
     */
    @GetMapping
    public List<ProjectDto> listProjects() {
        projectService.evictProjectsFromCache();
        List<ProjectDto> result = new ArrayList<>();
        for (Project project : projectService.findAll()) {
            result.add(ProjectDto.fromProject(project));
        }
        return result;
    }

    /**
     * The test count is computed only when includeTestCount=true. When the parameter is missing or
     * false, null is passed to the DTO instead of a count.
     */
    @GetMapping("/byname/{name}")
    public ProjectDto findByName(@PathVariable String name, @RequestParam(value = "includeTestCount", required = false)
            Boolean includeTestCount) {
        projectService.evictProjectsFromCache();
        Project project = projectService.findByName(name);
        Integer testsCount = null;
        if (includeTestCount != null && includeTestCount) {
            testsCount = projectService.countTests(project);
        }
        return ProjectDto.fromProject(project, testsCount);
    }

    /**
     * Both names are taken from the path, so for example PUT /api/projects/a/b renames a to b.
     */
    @PutMapping("/{oldName}/{newName}")
    public void renameProject(@PathVariable("oldName") String oldName, @PathVariable("newName") String newName) {
        projectService.renameProject(oldName, newName);
    }

    @GetMapping("/storage-summary")
    public ProjectsStorageSummary getStorageSummary() {
        return projectService.getStorageSummary();
    }

    @PutMapping
    public ProjectDto update(@RequestBody Map<String, Object> values) {
        return ProjectDto.fromProject(projectService.updateProject(values));
    }

    /**
     * onlyNotInReporter defaults to false when absent, and that value is passed straight to the
     * service.
     */
    @GetMapping("/cloud")
    public List<CloudProject> getCloudProjects(@RequestParam(value = "onlyNotInReporter", defaultValue="false")boolean onlyNotInReporter){
        return projectService.getCloudProjects(onlyNotInReporter);
    }

    /**
     * Creation is mapped to GET. The project and its tables are created in one service call, and
     * the result is returned as a DTO.
     */
    @GetMapping("/create/{name}")
    public ProjectDto create(@PathVariable("name") String name) {
        return ProjectDto.fromProject(projectService.createAndInitProjectTables(name));
    }

}
