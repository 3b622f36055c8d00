/*
 * Runs schema setup each time the Spring context is refreshed. The project-table migration runs
 * first, then the test repository creates its tables if they are absent.
 */
package com.torlelin.manager.service;

import com.torlelin.manager.repository.interfaces.TestRepository;
import com.torlelin.manager.utils.ProjectTablesMigrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ContextListener {
    private Logger log = LoggerFactory.getLogger(ContextListener.class);
    @Autowired
    private ProjectTablesMigrator projectTablesMigrator;
    /**
     * Injected lazily, so the repository bean is resolved when it is first called here rather than
     * when this listener is built.
     */
    @Lazy
    @Autowired
    private TestRepository testRepository;

    @EventListener
    public void onContextRefreshed(ContextRefreshedEvent event) {
        log.info("Context refreshed.");
        // Migration runs before table creation on every refresh event this listener receives.
        projectTablesMigrator.migrate();
        testRepository.createTablesIfNotExists();
    }

}
