/*
 * Collects the server settings the client needs into one JSON map. Most values are static fields
 * of PropertiesReader, plus the version from VersionProvider and the key limit from KeyService.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.service.interfaces.KeyService;
import com.torlelin.manager.utils.PropertiesReader;
import com.torlelin.manager.utils.VersionProvider;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/serverConfiguration")
public class ServerConfigurationsController {
    @Autowired
    KeyService keyService;

    @GetMapping
    public Map<String, Object> getConfigurations() {
        Map<String, Object> result = new HashMap<>();
        // True only for an exact, case-sensitive "cloud" policy value.
        result.put("cloudIntegration", PropertiesReader.managerSecurityPolicy.equals("cloud"));
        result.put("cloudUrl", String.format("%s://%s:%d",
                (PropertiesReader.managerSecurityCloudSecure ? "https" : "http"),
                PropertiesReader.managerSecurityCloudHost,
                PropertiesReader.managerSecurityCloudPort));

        result.put("version", VersionProvider.getVersion());
        result.put("tabName", PropertiesReader.reporterTabName);
        result.put("maxKeys", keyService.getNumberOfKeys());
        return result;
    }
}
