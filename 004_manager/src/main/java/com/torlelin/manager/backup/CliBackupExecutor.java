/*
 * Command-line form of the shared backup executor: the constructor reads
 * config/application.properties, resolved against the working directory, and fills the inherited
 * database, upload-directory and pg_dump fields before any backup runs. The user name is fixed to
 * "cli", and each getConnection call opens a new JDBC connection from the loaded URL and
 * credentials.
 */
package com.torlelin.manager.backup;

import com.torlelin.manager.commons.BackupExecutor;
import com.torlelin.manager.commons.ManagerConfigUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;
import java.util.function.UnaryOperator;

import org.slf4j.LoggerFactory;

public class CliBackupExecutor extends BackupExecutor {
    private static final String APP_CONFIG_FILE_NAME = "config/application.properties";

    public CliBackupExecutor() throws Exception {
        // loadConfig runs before the logger is assigned, so a missing file or property surfaces as
        // an exception from the constructor.
        loadConfig();
        logger = LoggerFactory.getLogger(CliBackupExecutor.class);
    }

    private void loadConfig() throws IOException {
        Properties properties = new Properties();

        try (InputStream in = new FileInputStream(APP_CONFIG_FILE_NAME)) {
            properties.load(in);
        }

        // Fails with a descriptive message when a required property is missing
        UnaryOperator<String> loadProperty = (name) -> {
            String value = properties.getProperty(name);
            return Objects.requireNonNull(value, name + " not found in " + APP_CONFIG_FILE_NAME);
        };

        databaseUrl = loadProperty.apply("spring.datasource.url");
        databaseUsername = loadProperty.apply("spring.datasource.username");
        databasePassword = loadProperty.apply("spring.datasource.password");
        // The configured upload path is passed through ManagerConfigUtils.decideUploadPath instead
        // of being stored as read.
        uploadDirName = ManagerConfigUtils.decideUploadPath(loadProperty.apply("reports-upload-dir-path"));
        pgDumpFullPath = loadProperty.apply("pg_dump.full.path");
    }

    @Override
    public String getCurrentUserName() {
        return "cli";
    }

    @Override
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(databaseUrl, databaseUsername, databasePassword);
    }
}
