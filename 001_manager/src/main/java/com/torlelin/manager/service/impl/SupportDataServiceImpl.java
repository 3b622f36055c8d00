/*
 * Collects support data into a temporary zip archive for cloud administrators: application config
 * and log files, a database dump, the PostgreSQL config file and recent PostgreSQL logs. At
 * startup postConstruct probes the working directory and the database server to find which of
 * these sources exist, and records them in availableOptions. A caller then sets options, which are
 * checked against availableOptions, and starts run. run sizes the chosen sources, writes an
 * info.txt entry and adds each source while the inherited processStatus still reports running. The
 * result is read back through getZipFile, and the public entry points first check that the current
 * user is a cloud admin.
 */
package com.torlelin.manager.service.impl;

import com.torlelin.manager.commons.BackupExecutorBase;
import com.torlelin.manager.commons.PostgresUtils;
import com.torlelin.manager.commons.ProcessStatus;
import com.torlelin.manager.entities.client.SupportDataOptions;
import com.torlelin.manager.service.interfaces.ProjectService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class SupportDataServiceImpl extends BackupExecutorBase {

    @Autowired
    private ProjectService projectService;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private UserServiceImpl userService;

    /**
     * Set only when the config folder under the process working directory is readable; otherwise
     * it stays null and appears as null in info.txt.
     */
    private String configDirectory;

    private String logsDirectory;

    /**
     * Filled once at startup from the database and reported in info.txt; the next two fields hold
     * the postgresql.conf path and the server log folder, each null when not found.
     */
    private String pgVersion;
    private String pgConfigFileName;
    private String pgLogDirectory;

    private SupportDataOptions availableOptions;
    private SupportDataOptions options;

    /**
     * Cap on the PostgreSQL log selection, applied by removeAbove to the newest-first file list.
     */
    private static final long MAX_PG_LOG_SIZE = 10 * 1024 * 1024; //10MB

    /**
     * Stores the datasource settings in the inherited fields used for the database dump;
     * pg_dump.full.path defaults to null, which lets postConstruct derive the path.
     */
    public SupportDataServiceImpl(@Value("${spring.datasource.url}") String databaseUrl,
                                  @Value("${spring.datasource.username}") String databaseUsername,
                                  @Value("${spring.datasource.password}") String databasePassword,
                                  @Value("${pg_dump.full.path:#{null}}") String pgDumpFullPath) {
        super();
        this.databaseUrl = databaseUrl;
        this.databaseUsername = databaseUsername;
        this.databasePassword = databasePassword;
        this.pgDumpFullPath = pgDumpFullPath;
        this.logger = LoggerFactory.getLogger(SupportDataServiceImpl.class);
    }


    @PostConstruct
    private void postConstruct() throws SQLException {
        this.availableOptions = new SupportDataOptions();

        String currDir = System.getProperty("user.dir");

        // A source is offered only if its location is found here, so availableOptions reflects the
        // machine at startup and is not checked again later.
        String name = currDir + File.separator + "config";
        if (dirExistAndRedable(name)) {
            configDirectory = name;
            availableOptions.setConfig(true);
        }

        name = currDir + File.separator + "logs";
        if (dirExistAndRedable(name)) {
            logsDirectory = name;
            availableOptions.setLogs(true);
        }

        pgVersion = PostgresUtils.getVersion(dataSource);
        String pgDataDirectory = PostgresUtils.getDataDirectory(dataSource);
        if (pgDataDirectory != null && dirExistAndRedable(pgDataDirectory)) {
            name = pgDataDirectory + File.separator + "postgresql.conf";
            if (new File(name).isFile()) {
                pgConfigFileName = name;
                availableOptions.setDatabaseConfig(true);
            }
            // The server log folder is looked up as log first and pg_log second; the database log
            // option is offered only if one of them is readable.
            name = pgDataDirectory + File.separator + "log";
            if (dirExistAndRedable(name)) {
                pgLogDirectory = name;
            } else {
                name = pgDataDirectory + File.separator + "pg_log";
                if (dirExistAndRedable(name)) {
                    pgLogDirectory = name;
                }
            }
            availableOptions.setDatabaseLog(pgLogDirectory != null);
        }

        // Without a configured pg_dump path, the path is derived from the parent of the data
        // directory: for example, /opt/pg/data gives /opt/pg/bin/pg_dump, with .exe added on
        // Windows.
        if (pgDumpFullPath == null && pgDataDirectory != null) {
            name = FileSystems.getDefault().getPath(pgDataDirectory)
                    .getParent().toString();
            if (dirExistAndRedable(name)) {
                pgDumpFullPath = name + File.separator + "bin" + File.separator + "pg_dump";
                String os = System.getProperty("os.name").toLowerCase();
                if (os.startsWith("windows")) {
                    pgDumpFullPath += ".exe";
                }
            }
        }

        // The dump option needs the configured or derived file to be executable, not just present.
        if (pgDumpFullPath != null && new File(pgDumpFullPath).canExecute()) {
            availableOptions.setDatabase(true);
        }
    }

    public SupportDataOptions getAvailableOptions() {
        projectService.checkCurrentUserIsCloudAdmin();
        return availableOptions.cloneMe();
    }

    protected String getCurrentUserName() {
        return userService.getCurrentUserName();
    }

    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public ProcessStatus getStatus() {
        projectService.checkCurrentUserIsCloudAdmin();
        return super.getStatus();
    }

    public SupportDataOptions getOptions() {
        projectService.checkCurrentUserIsCloudAdmin();
        // Null until options were first set.
        return options == null ? null : options.cloneMe();
    }

    public void setOptions(SupportDataOptions options) {
        projectService.checkCurrentUserIsCloudAdmin();
        logger.debug("setOptions({})", options);
        // Options cannot change while a collection is running or being canceled, because run reads
        // this field throughout.
        if (processStatus.isRunning() || processStatus.isCanceling()) {
            throw new IllegalStateException("Support data collection in progress.");
        }
        // Since && binds tighter than ||, this rejects any requested source that was not found at
        // startup, and also a request with all five flags off; for example, logs=true while the
        // logs folder was missing fails here.
        if (options.isConfig() && !availableOptions.isConfig()
                || options.isLogs() && !availableOptions.isLogs()
                || options.isDatabase() && !availableOptions.isDatabase()
                || options.isDatabaseConfig() && !availableOptions.isDatabaseConfig()
                || options.isDatabaseLog() && !availableOptions.isDatabaseLog()
                || !options.isConfig() && !options.isLogs()
                && !options.isDatabase()
                && !options.isDatabaseConfig()
                && !options.isDatabaseLog()) {
            throw new IllegalArgumentException("Invalid option(s)");
        }
        // The stored options carry the name of the user who set them, and run passes that name to
        // processStatus.start.
        this.options = options.cloneMe();
        this.options.setUser(userService.getCurrentUserName());
    }

    /**
     * Lists only the direct entries of dir and sorts them newest first by modification time, so
     * removeAbove keeps the most recent logs.
     */
    protected List<File> getFilesByLastModifiedReverse(String dir) throws IOException {
        List<File> result;
        try (Stream<Path> paths = Files.list(Paths.get(dir))) {
            result = paths.map(Path::toFile).collect(Collectors.toList());
        }
        result.sort(Comparator.comparingLong(File::lastModified).reversed());
        return result;
    }

    // Keeps the leading files until their accumulated size reaches maxSize, drops the rest
    private void removeAbove(List<File> files, long maxSize) {
        // The limit is checked before the current file is added, so the file that crosses it is
        // kept: with three 6MB files and a 10MB cap, the first two stay (12MB) and the third is
        // dropped.
        long sizeSum = 0;
        for (Iterator<File> i = files.iterator(); i.hasNext(); ) {
            File file = i.next();
            if (sizeSum >= maxSize) {
                i.remove();
            }
            sizeSum += file.length();
        }
    }

    /**
     * Must follow setOptions, since options.getUser() is read first; when called through the
     * Spring proxy it runs on another thread, and callers follow its progress with getStatus and
     * getZipFile.
     */
    @Async
    public void run() {
        logger.info("run() - begin");
        processStatus.start(options.getUser());
        try {
            List<File> configFiles = Collections.emptyList();
            List<File> logFiles = Collections.emptyList();
            List<File> databaselogFiles = Collections.emptyList();
            Map<String, Long> databaseTables = Collections.emptyMap();
            // Sizes are gathered up front so that totalSize covers all selected sources before
            // anything is written; the PostgreSQL config file is not counted in it.
            long configFilesSize = 0, logFilesSize = 0, databaseTablesSize = 0, databaseLogFilesSize = 0;
            if (options.isConfig()) {
                try (Stream<Path> paths = Files.list(Paths.get(configDirectory))) {
                    configFiles = paths.map(Path::toFile).collect(Collectors.toList());
                }
                configFilesSize = configFiles.stream().mapToLong(File::length).sum();
            }
            if (options.isLogs()) {
                try (Stream<Path> paths = Files.list(Paths.get(logsDirectory))) {
                    logFiles = paths.map(Path::toFile).collect(Collectors.toList());
                }
                logFilesSize = logFiles.stream().mapToLong(File::length).sum();
            }
            if (options.isDatabase()) {
                databaseTables = PostgresUtils.getTablesWithSize(dataSource);
                databaseTablesSize = databaseTables.entrySet().stream().mapToLong(Map.Entry::getValue).sum();
            }
            if (options.isDatabaseLog()) {
                databaselogFiles = getFilesByLastModifiedReverse(pgLogDirectory);
                removeAbove(databaselogFiles, MAX_PG_LOG_SIZE);
                databaseLogFilesSize = databaselogFiles.stream().mapToLong(File::length).sum();
            }
            // %,d prints numbers with grouping separators, and directories that were not found
            // appear as null.
            String info = String.format("\tConfig files: [%s] %,d (%,d)\n" +
                            "\tLog files: [%s] %,d (%,d)\n" +
                            "\tDatabase version: [%s]\n" +
                            "\tDatabase tables: %,d (%,d)\n" +
                            "\tDatabase config file: %s\n" +
                            "\tDatabase log files: [%s] %,d (%,d)",
                    configDirectory, configFiles.size(), configFilesSize,
                    logsDirectory, logFiles.size(), logFilesSize,
                    pgVersion, databaseTables.size(), databaseTablesSize,
                    pgConfigFileName,
                    pgLogDirectory, databaselogFiles.size(), databaseLogFilesSize);
            logger.info(info);
            long totalSize = configFilesSize + logFilesSize + databaseTablesSize + databaseLogFilesSize;
            // The archive goes to a new temporary file, which is deleted again on cancel or on any
            // exception.
            zipFile = File.createTempFile("support_data_", ".zip");
            try (OutputStream out = new FileOutputStream(zipFile);
                 ZipOutputStream zipOut = new ZipOutputStream(out)) {
                logger.debug("{} created.", zipFile.getAbsolutePath());
                Map<String, String> pgSettings = PostgresUtils.getSettings(dataSource);
                StringBuilder sb = new StringBuilder();
                sb.append("\n\tPG running settings:");
                pgSettings.forEach((k, v) -> sb.append(String.format("%n\t\t%s = %s", k, v)));
                // info.txt holds the summary plus every running server setting; getBytes uses the
                // platform default charset.
                zipOut.putNextEntry(new ZipEntry("info.txt"));
                zipOut.write(info.getBytes());
                zipOut.write(sb.toString().getBytes());
                zipOut.closeEntry();
                long processedSize = 0;
                // Each stage is skipped once processStatus stops reporting running, so a cancel
                // takes effect between stages, and each helper gets totalSize with the
                // processedSize reached so far.
                if (processStatus.isRunning() && options.isConfig()) {
                    processedSize += addFiles(zipOut, "config", configFiles, totalSize, 0);
                }
                if (processStatus.isRunning() && options.isLogs()) {
                    processedSize += addFiles(zipOut, "logs", logFiles, totalSize, processedSize);
                }
                if(processStatus.isRunning() && options.isDatabase()) {
                    processedSize += dumpDatabase(zipOut, databaseTables, totalSize, processedSize);
                }
                if(processStatus.isRunning() && options.isDatabaseConfig()) {
                    File file = new File(pgConfigFileName);
                    addFile(zipOut, "database/" + file.getName(), file);
                }
                if(processStatus.isRunning() && options.isDatabaseLog()) {
                    processedSize += addFiles(zipOut, "database/log", databaselogFiles, totalSize, processedSize);
                }
            }
            // Checked after the zip streams are closed, so on cancel the partly filled archive is
            // closed first and then removed.
            if (processStatus.isCanceling()) {
                processStatus.canceled();
                Optional.ofNullable(zipFile).ifPresent(File::delete);
                zipFile = null;
            } else {
                processStatus.completed();
            }
        } catch (Exception e) {
            logger.error("", e);
            processStatus.error(e);
            Optional.ofNullable(zipFile).ifPresent(File::delete);
            zipFile = null;
        } finally {
            logger.info("run() - end");
        }
    }

    @Override
    public void cancel() {
        // The base class records who canceled, from getCurrentUserName().
        projectService.checkCurrentUserIsCloudAdmin();
        super.cancel();
    }

    @Override
    public File getZipFile() {
        projectService.checkCurrentUserIsCloudAdmin();
        return super.getZipFile();
    }

    public File run(SupportDataOptions options) {
        setOptions(options);
        run();
        return getZipFile();
    }
}
