/*
 * Restores a reporter installation in the current directory from a backup zip, once the user has
 * confirmed. run() first checks the installation folder, reads the application and version
 * properties, checks that the server port is free, finds pg_restore and tests the database login.
 * Only then does it open the zip, check its layout and version, and rename the current database,
 * logs and uploads with a timestamp suffix. After that it recreates the database from the dump and
 * extracts logs, uploads and config files. The fields hold state that the early steps fill and the
 * later steps read, so the call order in run() has to be kept.
 */
package com.torlelin.manager.backup;

import com.torlelin.manager.commons.ManagerConfigUtils;
import com.torlelin.manager.commons.PostgresUtils;
import com.torlelin.manager.commons.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.fusesource.jansi.Ansi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreExecutor {

    private static final String APP_CONFIG_FILE_NAME = "config/application.properties";
    private static final String VERSION_FILE_NAME = "config/version.properties";

    /**
     * Jansi markup: each "@|style text|@" span is turned into ANSI colour codes by Ansi.render
     * before printing.
     */
    private static final String WARNING = "\n@|bold,red *******************|@\n" +
            "@|bold,red ***** WARNING *****|@\n" +
            "@|bold,red *******************|@\n\n" +
            "@|bold,red All current Reporter's data will be overwritten:|@\n" +
            "@|bold,red Database, test's uploaded files and log files.|@\n" +
            "@|bold,red You must run with user with administrative rights else may fail.|@\n\n" +
            "@|bold,red Do you wish to continue? (Yes/No)? |@";

    /**
     * The %s is filled with restoreTimeStamp, the same suffix used for the side folder that
     * restoreConfigFiles writes.
     */
    private static final String RESTORE_COMPLETE = "\n@|bold,green ****************************|@\n" +
            "@|bold,green ***** Restore complete *****|@\n" +
            "@|bold,green ****************************|@\n\n" +
            "@|bold,green You have to apply previous custom configurations manually|@\n" +
            "@|bold,green from restored configuration files placed at ./restored_config_%s.|@";

    private static final String RESTORE_FAILED = "\n@|bold,yellow **************************|@\n" +
            "@|bold,yellow ***** Restore failed *****|@\n" +
            "@|bold,yellow **************************|@\n\n" +
            "@|bold,yellow Something went wrong, review above message(s).|@\n" +
            "@|bold,yellow No data was deleted, folders and database may be renamed adding suffix \"_%s\"|@";

    /**
     * The %s receives either a top-level folder such as "config/" or a full entry path such as the
     * version file.
     */
    private static final String NOT_VALID_BACKUP_MISSING_FILE = "Not a valid reporter backup file, \"%s\" is missing.";

    private Logger logger = LoggerFactory.getLogger(RestoreExecutor.class);

    /**
     * One reader for every answer, so a line one prompt's reader buffered is not lost to the next.
     */
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    //config
    private String restoreTimeStamp;
    /**
     * These fields are null or zero until loadConfig, loadVersion and checkPgRestoreLocation have
     * run, and every later step reads them.
     */
    private String databaseUrl;
    private String databaseUsername;
    private String databasePassword;
    private String uploadDirName;
    private int serverPort;
    private Version reporterVersion;
    private String pgRestoreFullPath;

    /**
     * confirmRestore runs before the try block, so an IOException from reading the answer reaches
     * the caller directly. Every other failure is logged and only turns the final message into the
     * failure banner.
     */
    public void run(String zipFileName) throws IOException {
        confirmRestore();
        logger.info("run() - begin");

        // The stamp has minute precision. Every renamed database and folder, and the restored
        // config folder, shares this one suffix so the user can match them to one another.
        restoreTimeStamp = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());

        boolean success = true;
        try {

            // All pre-flight checks run before the zip is opened, so a bad installation, a running
            // server or a wrong login stops the restore before anything is renamed.
            checkReporterFolder();
            loadConfig();
            loadVersion();
            checkReporterNotRunning();
            checkPgRestoreLocation();
            checkDbConnection();

            try (ZipFile zipFile = new ZipFile(zipFileName)) {
                //validate zip is a reporter manager backup
                checkZipFile(zipFile);
                // The layout and version checks come before renameDataHolders, so an invalid or
                // mismatched backup leaves the current data untouched.
                checkBackupVersion(zipFile);

                //rename old database, logs and uploads
                renameDataHolders();

                //now restore database, logs, uploads and config files
                restoreDatabase(zipFile);
                restoreLogs(zipFile);
                restoreUploads(zipFile);
                restoreConfigFiles(zipFile);
            }
        } catch (Exception ex) {
            logger.error("", ex);
            success = false;
        } finally {
            logger.info("run() - end");
        }

        if (success) {
            System.out.println(Ansi.ansi().render(String.format(RESTORE_COMPLETE, restoreTimeStamp)));
        } else {
            System.out.println(Ansi.ansi().render(String.format(RESTORE_FAILED, restoreTimeStamp)));
        }
    }

    /**
     * Repeats the warning until the answer is "yes" or "no", ignoring case. "No", or the end of the
     * input, ends the process with status 1 before anything is touched.
     */
    private void confirmRestore() throws IOException {
        // A null from readLine means standard input has closed. It ends the loop and counts as
        // "no".
        String confirm;
        do {
            System.out.print(Ansi.ansi().render(WARNING));
            confirm = in.readLine();
        } while (confirm != null && !"no".equalsIgnoreCase(confirm) && !"yes".equalsIgnoreCase(confirm));

        if (confirm == null || "no".equalsIgnoreCase(confirm)) {
            System.exit(1);
        }
    }

    private boolean isWindows() {
        // For example, "Windows 10" lowercases to "windows 10" and matches, while "Linux" does
        // not.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * The check only looks for entries in the working directory. The current directory must be the
     * reporter installation root, because every later relative path ("config", "logs", the upload
     * dir) is resolved against it.
     */
    private void checkReporterFolder() throws Exception {
        //note, this is not a complete and accurate validation
        List<File> entries;
        // Files.list keeps a directory handle open, so the stream is closed here before the
        // entries are tested.
        try (Stream<Path> list = Files.list(Paths.get("."))) {
            entries = list.map(Path::toFile).collect(Collectors.toList());
        }
        for (String dir : new String[]{"config", "libs", "jre"}) {
            if (entries.stream().noneMatch(f -> dir.equals(f.getName()) && f.isDirectory())) {
                throw new IllegalStateException(String.format("Not a valid reporter installation, \"%s\" missing.", dir));
            }
        }

        if (isWindows()) {
            String reporterServerExe = "reporter_server.exe";
            // Besides existing, the file must be executable by the current user, or the check
            // fails.
            if (entries.stream().noneMatch(f -> reporterServerExe.equals(f.getName()) && f.canExecute())) {
                throw new IllegalStateException(String.format("Not a valid reporter installation, \"%s\" missing.", reporterServerExe));
            }

            //test private JRE
            Process process = Runtime.getRuntime().exec("./jre/bin/java -version");
            // "java -version" writes to standard error, which is why the error stream is read. It
            // is read after waitFor, so the lines are logged only once the process has exited.
            BufferedReader procOut = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            int exitValue = process.waitFor();
            if (exitValue != 0) {
                throw new IllegalStateException("Not a valid reporter installation, cannot run private JRE, exit value: " + exitValue);
            }
            logger.info("Private JRE:");
            String line;
            while ((line = procOut.readLine()) != null) {
                logger.info(line);
            }
        }

    }

    private void loadConfig() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(APP_CONFIG_FILE_NAME)) {
            properties.load(in);
        }

        // A null default marks a property as required. If it is missing, requireNonNull throws a
        // NullPointerException whose message names the property.
        BinaryOperator<String> loadProperty = (name, defaultValue) -> {
            String value = properties.getProperty(name, defaultValue);
            Objects.requireNonNull(value, name + " not found in " + APP_CONFIG_FILE_NAME);
            return value;
        };

        databaseUrl = loadProperty.apply("spring.datasource.url", null);
        databaseUsername = loadProperty.apply("spring.datasource.username", null);
        databasePassword = loadProperty.apply("spring.datasource.password", null);
        // If "server.port" is absent, the port falls back to 8080. A non-numeric value throws
        // NumberFormatException, which run() reports as a failed restore.
        serverPort = Integer.parseInt(loadProperty.apply("server.port", "8080"));
        uploadDirName = ManagerConfigUtils.decideUploadPath(loadProperty.apply("reports-upload-dir-path", null));
        // The value is read without a default and may stay null, which makes
        // checkPgRestoreLocation prompt for it.
        pgRestoreFullPath = properties.getProperty("pg_restore.full.path");
    }

    private void loadVersion() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(VERSION_FILE_NAME)) {
            properties.load(in);
        }
        reporterVersion = new Version(properties.getProperty("version"));
    }

    /**
     * By this method we doesn't ensure currently reporter running but give us
     * good approximation sufficient for continue.
     *
     * @throws Exception In case Reporter seems running it wraps original exception and throws it.
     */
    private void checkReporterNotRunning() throws Exception {
        try {
            // Binding the configured port on localhost and closing it at once probes whether the
            // port is in use. Any bind failure is read as the reporter still running. Address
            // reuse is turned off before the bind, so the bind fails instead of sharing a port
            // that is already held.
            try (ServerSocket serverSocket = new ServerSocket()) {
                serverSocket.setReuseAddress(false);
                serverSocket.bind(new InetSocketAddress(InetAddress.getByName("localhost"), serverPort), 1);
            }
        } catch (Exception ex) {
            throw new Exception("Reporter seems running, restore cannot proceed.", ex);
        }
    }

    private void checkPgRestoreLocation() throws IOException {
        // Each pass either accepts an executable path or resets the field to null and prompts
        // again. The loop ends only on a usable path or when input ends with an IOException, and a
        // blank answer just re-prompts.
        do {
            if (pgRestoreFullPath == null) {
                System.out.print("Enter pg_restore location ==> ");
                pgRestoreFullPath = in.readLine();
                if (pgRestoreFullPath == null) {
                    throw new IOException("The input ended before a pg_restore location was given.");
                }
                if ("".equals(pgRestoreFullPath.trim())) {
                    pgRestoreFullPath = null;
                    continue;
                }
            }

            pgRestoreFullPath = pgRestoreFullPath.trim();
            // A value without "pg_restore" in it is taken as a directory. For example,
            // "/usr/lib/postgresql/bin" becomes "/usr/lib/postgresql/bin/pg_restore", and on
            // Windows "C:\pg\bin\" becomes "C:\pg\bin\pg_restore.exe".
            if (!pgRestoreFullPath.contains("pg_restore")) {
                if (!pgRestoreFullPath.endsWith("/") && !pgRestoreFullPath.endsWith("\\")) {
                    pgRestoreFullPath += "/";
                }
                pgRestoreFullPath += "pg_restore";
                if (isWindows()) {
                    pgRestoreFullPath += ".exe";
                }
            }

            File file = new File(pgRestoreFullPath);
            // A configured path that is not executable is also dropped here, so the user is
            // prompted instead of the restore failing.
            if (!file.canExecute()) {
                System.out.println(String.format("\"%s\" not found or invalid.", pgRestoreFullPath));
                pgRestoreFullPath = null;
            }
        } while (pgRestoreFullPath == null);

        logger.info("pg_restore full path: \"{}\".", pgRestoreFullPath);
    }

    private Connection connectToPostgres() throws SQLException {
        String databaseName = PostgresUtils.extractDatabaseName(databaseUrl);
        String url = databaseUrl.replaceFirst(databaseName + "$", "postgres");
        return DriverManager.getConnection(url, databaseUsername, databasePassword);
    }

    private void checkDbConnection() throws Exception {
        // The connection is opened only to prove that the URL and credentials work, then closed at
        // once.
        try (Connection con = connectToPostgres()) {
            logger.info("Database url and credentials tested.");
        } catch (SQLException ex) {
            throw new Exception("Unable to connect to database.", ex);
        }
    }

    private Optional<? extends ZipEntry> findDumpEntry(ZipFile zipFile) {
        // \p{Graph} also matches "/", so a dump in a subfolder of "database/" is found too. When
        // several entries match, the first one in zip order wins.
        return zipFile.stream()
                .filter(entry -> entry.getName().matches("^database/\\p{Graph}+\\.dump$"))
                .findFirst();
    }

    private void checkZipFile(ZipFile zipFile) {
        // Each entry is reduced to its top-level folder with a trailing slash. For example,
        // "logs/a/b.log" becomes "logs/", and a name with no slash, or one starting with "/", is
        // kept whole.
        List<String> dirs = zipFile.stream()
                .map(entry -> {
                    String name = entry.getName();
                    int pos = name.indexOf('/');
                    if (pos > 0) {
                        return name.substring(0, pos + 1);
                    } else {
                        return name;
                    }
                })
                .distinct()
                .collect(Collectors.toList());

        // The backup must have an entry under each of these four folders. A folder whose only
        // content is an explicit directory entry also counts, since "logs/" maps to itself.
        for (String dir : new String[]{"config/", "database/", "logs/", "upload/"}) {
            if (!dirs.contains(dir)) {
                throw new IllegalArgumentException(String.format(NOT_VALID_BACKUP_MISSING_FILE, dir));
            }
        }

        if (zipFile.getEntry(APP_CONFIG_FILE_NAME) == null) {
            throw new IllegalArgumentException(String.format(NOT_VALID_BACKUP_MISSING_FILE, APP_CONFIG_FILE_NAME));
        }

        if (!findDumpEntry(zipFile).isPresent()) {
            throw new IllegalArgumentException("Not a valid reporter backup file, PG dump file is missing.");
        }
    }

    private void checkBackupVersion(ZipFile zipFile) throws IOException {
        ZipEntry versionEntry = zipFile.getEntry(VERSION_FILE_NAME);
        if (versionEntry == null) {
            throw new IllegalArgumentException(String.format(NOT_VALID_BACKUP_MISSING_FILE, VERSION_FILE_NAME));
        }

        Properties properties = new Properties();
        try (InputStream in = zipFile.getInputStream(versionEntry)) {
            properties.load(in);
        }

        Version backupVersion = new Version(properties.getProperty("version"));
        logger.info("Backup version: {}, Reporter version: {}", backupVersion, reporterVersion);

        // A backup whose version compares lower than the installed reporter's version is rejected.
        // Equal or higher versions go on.
        if (backupVersion.compareTo(reporterVersion) < 0) {
            throw new IllegalArgumentException("You cannot restore from higher to lower Reporter version.");
        }
    }

    private void renameDataHolders() throws Exception {
        //database
        String databaseName = PostgresUtils.extractDatabaseName(databaseUrl);
        String newName = databaseName + "_" + restoreTimeStamp;
        try (Connection con = connectToPostgres();
             Statement stm = con.createStatement()) {
            stm.execute(String.format("alter database %s rename to %s", databaseName, newName));
        }
        logger.info("Database \"{}\" renamed to \"{}\".", databaseName, newName);

        //logs
        File logs = new File("logs");
        if (logs.exists()) {
            File newFile = new File("logs_" + restoreTimeStamp);
            // ATOMIC_MOVE makes Files.move throw when the move cannot be done as one step, for
            // example across file stores, rather than falling back to copy and delete.
            Files.move(logs.toPath(), newFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            logger.info("logs: \"{}\" renamed to \"{}\".", logs.getAbsolutePath(), newFile.getAbsolutePath());
        }

        //uploads
        File uploads = new File(uploadDirName);
        // An upload folder that does not exist is not an error here. restoreUploads creates it
        // later.
        if (uploads.exists()) {
            File newFile = new File(uploadDirName + "_" + restoreTimeStamp);
            Files.move(uploads.toPath(), newFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            logger.info("uploads: \"{}\" renamed to \"{}\".", uploads.getAbsolutePath(), newFile.getAbsolutePath());
        }
    }

    private void restoreDatabase(ZipFile zipFile) throws Exception {
        //database
        String databaseName = PostgresUtils.extractDatabaseName(databaseUrl);
        try (Connection con = connectToPostgres();
             Statement stm = con.createStatement()) {
            // The database is created empty under the original name, and pg_restore then loads the
            // dump into it. If a later step fails, this new database stays in place next to the
            // renamed one.
            stm.execute(String.format("create database %s", databaseName));
        }
        logger.info("Database \"{}\" created.", databaseName);

        File dumpFile = File.createTempFile("dump_", ".dump");

        try {
            //extract dump file from zip
            ZipEntry dumpEntry = findDumpEntry(zipFile).get();
            logger.info("Extracting \"{}\" to \"{}\"...", dumpEntry, dumpFile);
            try (InputStream in = zipFile.getInputStream(dumpEntry);) {
                FileUtils.copyToFile(in, dumpFile);
            }

            //now execute pg_restore
            // --no-password stops pg_restore from prompting. The password comes from PGPASSWORD
            // instead.
            List<String> cmdList = new ArrayList<>(Arrays.asList(pgRestoreFullPath, "--dbname", databaseName,
                    "--username", databaseUsername, "--no-password", "--verbose"));

            // Host and port are passed only when PostgresUtils finds them in the URL. Otherwise
            // the pg_restore defaults apply.
            String host = PostgresUtils.extractHost(databaseUrl);
            if (host != null) {
                cmdList.addAll(Arrays.asList("--host", host));
            }

            String port = PostgresUtils.extractPort(databaseUrl);
            if (port != null) {
                cmdList.addAll(Arrays.asList("--port", port));
            }

            cmdList.add(dumpFile.getAbsolutePath());

            ProcessBuilder builder = new ProcessBuilder(cmdList.toArray(new String[0]));
            builder.environment().put("PGPASSWORD", databasePassword);
            // Standard error is merged into standard output, so the single monitor thread sees
            // every line pg_restore prints.
            builder.redirectErrorStream(true);

            Process process = builder.start();
            // The thread keeps reading pg_restore's output while the process runs. Without it, a
            // full pipe buffer could stall pg_restore and waitFor would never return.
            Thread monitorThread = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 128)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logger.debug(line);
                    }
                } catch (IOException ioError) {
                    logger.error("", ioError);
                }
            });

            monitorThread.start();
            int exitValue = process.waitFor();
            // Joining after waitFor makes sure every output line has been logged before the exit
            // value is judged.
            monitorThread.join();

            if (exitValue != 0) {
                throw new IOException("pg_restore exit value is not zero: " + exitValue);
            }
        } finally {
            // The extracted dump is removed whether its extraction and pg_restore succeed or fail.
            dumpFile.delete();
        }
    }

    private void restoreLogs(ZipFile zipFile) throws IOException {
        logger.info("Restoring logs...");
        File logs = new File("logs");
        // renameDataHolders moved any existing "logs" folder away, so a fresh empty one is
        // normally created here.
        if (!logs.exists()) {
            Files.createDirectory(logs.toPath());
        }

        List<ZipEntry> entries = zipFile.stream()
                .filter(entry -> entry.getName().startsWith("logs/") && !entry.isDirectory())
                .collect(Collectors.toList());
        for (ZipEntry entry : entries) {
            // Zip entry names already start with "logs/", so each entry is written to the same
            // relative path under the working directory.
            File target = resolveInside(logs, entry.getName(), entry);
            try (InputStream in = zipFile.getInputStream(entry)) {
                FileUtils.copyToFile(in, target);
            }
        }
        logger.info("Logs restored.");
    }

    private File resolveInside(File baseDir, String name, ZipEntry entry) throws IOException {
        // The name is resolved against the working directory, not against baseDir, so callers pass
        // names that already start with the target folder. For example, "logs/a.log" passes, while
        // "logs/../x" resolves to a canonical path outside "logs" and is rejected.
        File target = new File(name);
        Path base = baseDir.getCanonicalFile().toPath();
        Path resolved = target.getCanonicalFile().toPath();
        if (!resolved.startsWith(base)) {
            throw new IOException(String.format("Zip entry \"%s\" is outside of \"%s\".", entry.getName(), base));
        }
        return target;
    }

    private void restoreUploads(ZipFile zipFile) throws IOException {
        logger.info("Restoring uploads...");
        File uploads = new File(uploadDirName);
        if (!uploads.exists()) {
            // createDirectories is used because the upload path may be nested several levels deep.
            Files.createDirectories(uploads.toPath());
        }

        String withEndSlash = uploadDirName;
        if (!withEndSlash.endsWith("/")) {
            withEndSlash += "/";
        }

        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (!name.startsWith("upload/") || entry.isDirectory()) {
                continue;
            }
            // Only the leading "upload/" is swapped for the upload folder. For example, with
            // uploadDirName "data/uploads", "upload/t1/r.html" becomes "data/uploads/t1/r.html".
            // quoteReplacement keeps any "\" or "$" in the folder path literal.
            name = name.replaceFirst("^upload/", java.util.regex.Matcher.quoteReplacement(withEndSlash));
            File target = resolveInside(uploads, name, entry);
            try (InputStream in = zipFile.getInputStream(entry)) {
                // commons-io copyToFile creates missing parent folders, so nested entries need no
                // separate directory creation. It also overwrites any existing file.
                FileUtils.copyToFile(in, target);
            }
        }
        logger.info("Uploads restored.");
    }

    private void restoreConfigFiles(ZipFile zipFile) throws IOException {
        logger.info("Restoring config files...");
        String restoreName = "restored_config_" + restoreTimeStamp + "/";
        File restoreConfig = new File(restoreName);
        // createDirectory throws if the folder already exists, so a restore never merges into an
        // earlier restored config folder.
        Files.createDirectory(restoreConfig.toPath());

        List<ZipEntry> entries = zipFile.stream()
                .filter(entry -> entry.getName().startsWith("config/") && !entry.isDirectory())
                .collect(Collectors.toList());
        for (ZipEntry entry : entries) {
            // The files go to the side folder, not over the live config/. For example,
            // "config/application.properties" becomes
            // "restored_config_<stamp>/application.properties", leaving the running configuration
            // unchanged.
            String name = entry.getName().replaceFirst("^config/", restoreName);
            File target = resolveInside(restoreConfig, name, entry);
            try (InputStream in = zipFile.getInputStream(entry)) {
                FileUtils.copyToFile(in, target);
            }
        }
        logger.info("Config files restored to \"{}\".", restoreConfig.getAbsolutePath());
    }
}
