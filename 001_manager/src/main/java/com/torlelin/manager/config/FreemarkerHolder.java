/*
 * Wraps the FreeMarker Configuration that Spring injects, so callers can fetch templates by name
 * without holding the configuration.
 */
package com.torlelin.manager.config;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands out the FreeMarker templates bundled under templates/.
 */
@Component
public class FreemarkerHolder {

    @Autowired
    private Configuration configuration;

    /**
     * FreeMarker throws an IOException when the name cannot be found or parsed.
     */
    public Template getTemplate(String name) throws IOException {
        return configuration.getTemplate(name);
    }
}
