/*
 * Spring-managed backup service built on BackupExecutor. The constructor fills the executor's
 * database and upload settings from configuration, and the two overrides supply a pooled
 * connection and the current user name. Status, cancel, zip download and zip deletion each run the
 * cloud-admin check and then defer to the executor. runAsync starts a backup on Spring's async
 * executor once pg_dump's path is known.
 */
package com.torlelin.manager.service.impl;

import com.torlelin.manager.commons.BackupExecutor;
import com.torlelin.manager.commons.ManagerConfigUtils;
import com.torlelin.manager.commons.ProcessStatus;
import com.torlelin.manager.service.interfaces.ProjectService;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class BackupServiceImpl extends BackupExecutor {

    @Autowired
    private DataSource dataSource;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private UserServiceImpl userService;

    /**
     * pg_dump.full.path resolves to null when unset; construction still succeeds, and the value is
     * only required when a backup is started.
     */
    public BackupServiceImpl(
            @Value("${spring.datasource.url}") String databaseUrl,
            @Value("${spring.datasource.username}") String databaseUsername,
            @Value("${spring.datasource.password}") String databasePassword,
            @Value("${reports-upload-dir-path}") String uploadDirName,
            @Value("${pg_dump.full.path:#{null}}") String pgDumpFullPath) {
        this.databaseUrl = databaseUrl;
        this.databaseUsername = databaseUsername;
        this.databasePassword = databasePassword;
        // The configured upload directory is passed through ManagerConfigUtils.decideUploadPath
        // rather than stored as given.
        this.uploadDirName = ManagerConfigUtils.decideUploadPath(uploadDirName);
        this.pgDumpFullPath = pgDumpFullPath;

        // The logger field belongs to BackupExecutor; it is set here so the executor's messages
        // are logged under this class.
        logger = LoggerFactory.getLogger(BackupServiceImpl.class);
    }

    protected String getCurrentUserName() {
        return userService.getCurrentUserName();
    }

    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public ProcessStatus getStatus() {
        // The admin check runs before the executor's state is read.
        projectService.checkCurrentUserIsCloudAdmin();

        return super.getStatus();
    }

    @Async
    public void runAsync(String completeFileName) {
        Objects.requireNonNull(pgDumpFullPath, "pg_dump.full.path must be defined.");

        run(completeFileName);
    }

    @Override
    public void cancel() {
        projectService.checkCurrentUserIsCloudAdmin();

        super.cancel();
    }

    @Override
    public File getZipFile() {
        projectService.checkCurrentUserIsCloudAdmin();

        return super.getZipFile();
    }

    @Override
    public void deleteZipFile() {
        projectService.checkCurrentUserIsCloudAdmin();

        super.deleteZipFile();
    }
}
