package com.torlelin.manager.config.security;

import com.torlelin.manager.config.security.cloud.CloudProject;
import com.torlelin.manager.config.security.cloud.CloudUser;
import com.torlelin.manager.service.impl.UserServiceImpl;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Makes the ManagerAuthentication of each request. Under the "none" policy it is the anonymous
 * user "" whose only project is "default". Under "cloud" it is the one kept in the session, else
 * the cloud's user for the request's Authorization header; without either the request gets 401,
 * but for the server configuration, which stays open. There the ReporterProject header selects the
 * project, which must be one the user may access.
 */
public class ManagerAuthenticationFilter extends OncePerRequestFilter {

    private static final String DEFAULT_PROJECT = "default";
    private static final String OPEN_PATH = "/api/serverConfiguration";

    private final boolean cloud;
    private final UserServiceImpl userService;
    private final RestTemplate restTemplate = new RestTemplate();

    public ManagerAuthenticationFilter(boolean cloud, UserServiceImpl userService) {
        this.cloud = cloud;
        this.userService = userService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        ManagerAuthentication authentication;
        if (cloud) {
            Authentication current = SecurityContextHolder.getContext().getAuthentication();
            authentication = current instanceof ManagerAuthentication ? (ManagerAuthentication) current
                    : authenticateWithCloud(request.getHeader(HttpHeaders.AUTHORIZATION));
        } else {
            CloudUser anonymous = new CloudUser("", false, Collections.singletonList(new CloudProject(DEFAULT_PROJECT, false)));
            authentication = new ManagerAuthentication(anonymous, null, DEFAULT_PROJECT);
        }
        if (authentication == null) {
            if (!OPEN_PATH.equals(request.getServletPath())) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Valid credentials are required.");
                return;
            }
        } else {
            SecurityContextHolder.getContext().setAuthentication(authentication);
            String project = cloud ? request.getHeader("ReporterProject") : null;
            if (project != null && project.endsWith("/")) {
                project = project.substring(0, project.length() - 1);
            }
            if (project != null && !project.isEmpty()) {
                if (!userService.canAccessProject(project)) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "You have no permission to access the desired project.");
                    return;
                }
                authentication.setSelectedProjectName(project);
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * The cloud's user for these credentials, with the user's first project selected, or null
     * when the cloud refuses them.
     */
    private ManagerAuthentication authenticateWithCloud(String authorization) {
        if (authorization == null) {
            return null;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, authorization);
        try {
            CloudUser cloudUser = restTemplate.exchange(CloudAdminProjectListGrabber.cloudUrl("/api/user"), HttpMethod.GET,
                    new HttpEntity<>(headers), CloudUser.class).getBody();
            String selected = cloudUser.getProjects().isEmpty() ? DEFAULT_PROJECT : cloudUser.getProjects().get(0).getName();
            return new ManagerAuthentication(cloudUser, authorization, selected);
        } catch (HttpClientErrorException e) {
            return null;
        }
    }
}
