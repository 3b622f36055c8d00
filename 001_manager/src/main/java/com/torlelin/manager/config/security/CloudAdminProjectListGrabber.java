/*
 * Builds cloud URLs from the static settings in PropertiesReader and fetches the cloud's project
 * list. It forwards the caller's own Authorization header, so the cloud decides what the caller
 * may see, and it can cut the result down to active projects.
 */
package com.torlelin.manager.config.security;

import com.torlelin.manager.config.security.cloud.CloudProject;
import com.torlelin.manager.utils.PropertiesReader;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Asks the cloud (manager.security.cloud.host, .port and .secure) for its projects, with the
 * credentials of the cloud admin who asks.
 */
@Component
public class CloudAdminProjectListGrabber {

    private final RestTemplate restTemplate = new RestTemplate();

    public static String cloudUrl(String path) {
        return String.format("%s://%s:%d%s", PropertiesReader.managerSecurityCloudSecure ? "https" : "http",
                PropertiesReader.managerSecurityCloudHost, PropertiesReader.managerSecurityCloudPort, path);
    }

    public List<CloudProject> getCloudProjects(ManagerAuthentication managerAuthentication, boolean activeOnly) {
        HttpHeaders headers = new HttpHeaders();
        // The credentials are the raw Authorization header value that ManagerAuthentication keeps.
        headers.set(HttpHeaders.AUTHORIZATION, (String) managerAuthentication.getCredentials());
        CloudProject[] projects = restTemplate.exchange(cloudUrl("/api/projects"), HttpMethod.GET,
                new HttpEntity<>(headers), CloudProject[].class).getBody();
        // When activeOnly is false, every project passes the filter. When it is true, only
        // projects whose active flag is set are kept, and that flag defaults to true if the JSON
        // omits it.
        return Arrays.stream(projects).filter(p -> !activeOnly || p.isActive()).collect(Collectors.toList());
    }
}
