/*
 * Makes sure the PostgreSQL database named in a Spring datasource properties file exists before
 * the application uses it. The public entry reads the file and ends the JVM with status 1 when
 * reading fails or when the protected method reports failure, while the protected method does the
 * work and returns a boolean. It first connects to the configured URL, and only when that fails
 * with the invalid-catalog-name state does it connect to the server's postgres database, create
 * the target database, and then seed a version table in it.
 */
package com.torlelin.manager.utils;

import com.torlelin.manager.commons.PostgresUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseCreator {

    private Logger logger = LoggerFactory.getLogger(DatabaseCreator.class);

    private static final String PG_INVALID_CATALOG_NAME = "3D000";

    /**
     * Never returns on failure, since it calls System.exit(1), so code after this call only runs
     * once the database is reachable or was just created.
     */
    public void createDatabaseIfNotExists(String propertiesFileName) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(propertiesFileName)) {
            props.load(in);
        } catch (IOException e) {
            logger.error("Cannot contine.", e);
            System.exit(1);
        }
        if (!createDatabaseIfNotExists(props)) {
            System.exit(1);
        }
    }

    protected boolean createDatabaseIfNotExists(Properties props) {
        String url = props.getProperty("spring.datasource.url");
        String username = props.getProperty("spring.datasource.username");
        String password = props.getProperty("spring.datasource.password");
        // All three settings must be present; the log says only whether each is present or
        // missing, not its value.
        if (url == null || username == null || password == null) {
            logger.error(String.format("Cannot continue, missing database configuration: url: %s, username: %s, password: %s", (url == null) ? "missing" : "present", (username == null) ? "missing" : "present", (password == null) ? "missing" : "present"));
            return false;
        }
        // A successful connection means the database already exists, so no creation step runs.
        try (Connection con = DriverManager.getConnection(url, username, password)) {
            logger.debug("Database exists, returning.");
            return true;
        } catch (SQLException e) {
            // Only the invalid-catalog-name state leads on to creation; any other failure, such as
            // bad credentials or an unreachable host, returns false.
            if (!PG_INVALID_CATALOG_NAME.equals(e.getSQLState())) {
                logger.error("Cannot continue.", e);
                return false;
            }
        }
        String hostName = PostgresUtils.extractHostAndPort(url);
        String dataBaseName = PostgresUtils.extractDatabaseName(url);
        if (dataBaseName == null) {
            return false;
        }
        String postgresUrl = "jdbc:postgresql:";
        if (hostName != null) {
            postgresUrl += "//" + hostName + "/";
        }
        postgresUrl += "postgres";
        try (Connection con = DriverManager.getConnection(postgresUrl, username, password);
             Statement stm = con.createStatement()) {
            stm.execute("create database \"" + dataBaseName + "\"");
        } catch (SQLException e) {
            logger.error("Cannot continue.", e);
            return false;
        }
        // Reconnects to the new database so the table is created there, storing
        // ProjectTablesMigrator.LATEST_VERSION as its single row.
        try (Connection con = DriverManager.getConnection(url, username, password);
             Statement stm = con.createStatement()) {
            stm.execute("create table project_tables_migrated(version varchar)");
            stm.execute(String.format("insert into project_tables_migrated(version) values ('%s')", ProjectTablesMigrator.LATEST_VERSION));
        } catch (SQLException e) {
            logger.error("Cannot continue.", e);
            return false;
        }
        return true;
    }
}
