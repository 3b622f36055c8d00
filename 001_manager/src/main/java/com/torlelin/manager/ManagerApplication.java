package com.torlelin.manager;

import com.torlelin.manager.utils.DatabaseCreator;
import com.torlelin.manager.utils.PropertiesFileMerger;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.task.DelegatingSecurityContextAsyncTaskExecutor;

/**
 * Starts the server from its run directory: the bundled defaults are merged into
 * config/application.properties, which is made on the first start, the database is created if
 * it is missing, then Spring starts.
 */
@SpringBootApplication
@EnableCaching
@EnableAsync
@EnableScheduling
public class ManagerApplication {

    private static final String CONFIG_FILE_NAME = "config/application.properties";

    public static void main(String[] args) throws Exception {
        File defaults = File.createTempFile("application_", ".properties");
        try (InputStream in = ManagerApplication.class.getResourceAsStream("/application.properties")) {
            Files.copy(in, defaults.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        new File(CONFIG_FILE_NAME).getParentFile().mkdirs();
        PropertiesFileMerger.mergeFiles(defaults.getAbsolutePath(), CONFIG_FILE_NAME);
        defaults.delete();
        new DatabaseCreator().createDatabaseIfNotExists(CONFIG_FILE_NAME);
        SpringApplication.run(ManagerApplication.class, args);
    }

    /**
     * Runs the @Async tasks with the security context of the user who started them.
     */
    @Bean
    public TaskExecutor taskExecutor() {
        return new DelegatingSecurityContextAsyncTaskExecutor(new SimpleAsyncTaskExecutor());
    }
}
