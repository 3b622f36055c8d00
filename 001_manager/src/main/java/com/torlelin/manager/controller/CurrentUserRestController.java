/*
 * Reports who the current user is and which projects they can see, and sets the project that later
 * requests work on. Behaviour depends on the manager security policy. Under "none", a fixed
 * default answer is returned. Under "cloud", cloud projects are loaded through UserServiceImpl
 * before the ManagerAuthentication is read. Selecting a project stores the name in that
 * authentication and creates the project and its tables on first use.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.config.security.ManagerAuthentication;
import com.torlelin.manager.config.security.cloud.CloudUser;
import com.torlelin.manager.entities.client.UserDto;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.service.impl.UserServiceImpl;
import com.torlelin.manager.service.interfaces.ProjectService;
import com.torlelin.manager.utils.PropertiesReader;

import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/currentUser")
public class CurrentUserRestController {

    @Autowired
    private HttpServletRequest request;

    @Autowired
    private HttpServletResponse response;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private UserServiceImpl userService;

    /**
     * Under the "none" policy, the answer is an empty username with a single project named
     * "default", and no service is called. Otherwise cloud projects are loaded first, and the
     * authentication's username, project names, selection and admin flag are read afterwards.
     */
    @PostMapping
    public UserDto getUserProjects() {
        if ("none".equalsIgnoreCase(PropertiesReader.managerSecurityPolicy)) {
            return new UserDto("", new ArrayList<>(Collections.singleton("default")));
        }
        userService.loadCloudProjects();
        ManagerAuthentication managerAuthentication = userService.getManagerAuthentication();
        return new UserDto(managerAuthentication.getUsername(), managerAuthentication.getProjectNames(), managerAuthentication.getSelectedProjectName(), managerAuthentication.isCloudAdmin());
    }

    @PostMapping("/selectProject")
    public Long selectProject() {
        // The project name comes from the ReporterProject request header, not from the body. Only
        // one trailing slash is removed: "demo/" becomes "demo", while "demo//" becomes "demo/".
        String projectFromRequestHeader = request.getHeader("ReporterProject");
        if (projectFromRequestHeader != null && projectFromRequestHeader.endsWith("/")) {
            projectFromRequestHeader = projectFromRequestHeader.substring(0, projectFromRequestHeader.length() - 1);
        }
        // Checked before the selection is stored on the authentication. The boolean it returns is
        // not used here.
        userService.canAccessProject(projectFromRequestHeader);

        ManagerAuthentication managerAuthentication = userService.getManagerAuthentication();
        managerAuthentication.setSelectedProjectName(projectFromRequestHeader);
        Project project = projectService.findByName(projectFromRequestHeader);
        // On first selection of a name that has no project yet, the project and its tables are
        // created. The project is then looked up again so that its id can be returned.
        if (project == null) {
            projectService.initProjectAndTables(projectFromRequestHeader);
            project = projectService.findByName(projectFromRequestHeader);
        }
        return project.getId();
    }

    /**
     * Outside the "cloud" policy, this answers 405 with an empty body instead of calling the user
     * service.
     */
    @PostMapping("/cloudUser")
    public CloudUser getCurrentCloudUser(){
        if (!"cloud".equalsIgnoreCase(PropertiesReader.managerSecurityPolicy)) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return null;
        }
        userService.loadCloudProjects();
        return userService.getManagerAuthentication().getCloudUser();
    }
}
