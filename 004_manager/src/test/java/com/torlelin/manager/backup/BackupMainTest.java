/*
 * Runs BackupMain as a separate JVM in a temporary server run directory, feeding answers on
 * standard input and checking the exit code, the printed output, the zip entries, the folders
 * renamed with a timestamp and the databases that exist. Before each test it writes the config,
 * logs, uploads, libs and jre folders. It also drops every database whose name begins with
 * manager_tool_test and recreates the base one with a two-row table, so copies left by an earlier
 * restore do not count. The tests cover a backup, a declined and an accepted restore, restores
 * refused for four reasons, and usage errors.
 */
package com.torlelin.manager.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The backup tool as a user runs it: a process started in a server run directory of the test's
 * own, with its own database.
 */
public class BackupMainTest {

    /**
     * The name is also a LIKE prefix in databases(), which catches the timestamped copies that a
     * restore makes.
     */
    private static final String DATABASE = "manager_tool_test";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File runDir;
    private File uploads;
    private String output;

    /**
     * Runs the statements in order on one connection to the given database and closes it. The
     * first failing statement throws and skips the rest.
     */
    private static void execute(String database, String... statements) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
             Statement statement = con.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static List<String> databases() throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement statement = con.createStatement();
             ResultSet rows = statement.executeQuery("select datname from pg_database where datname like '" + DATABASE + "%'")) {
            while (rows.next()) {
                result.add(rows.getString(1));
            }
        }
        return result;
    }

    private void write(String path, String... lines) throws IOException {
        File file = new File(runDir, path);
        // The parent folders are created first so paths such as logs/manager.log can be written.
        // Files.write ends each line with the line separator.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
    }

    private void config(boolean withPgRestore, String version) throws Exception {
        // Binding port 0 gets a port the system considers free. The socket is closed when config
        // returns, so nothing listens on the configured port when the tool runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            config(withPgRestore, version, socket.getLocalPort());
        }
    }

    private void config(boolean withPgRestore, String version, int port) throws Exception {
        // The tool finds the database, uploads folder and pg_dump path here. pg_restore.full.path
        // is added only when asked, and the version goes to its own file.
        List<String> lines = new ArrayList<>(Arrays.asList("spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + DATABASE,
                "spring.datasource.username=postgres", "spring.datasource.password=", "server.port=" + port,
                "reports-upload-dir-path=" + uploads.getAbsolutePath(), "pg_dump.full.path=/usr/bin/pg_dump"));
        if (withPgRestore) {
            lines.add("pg_restore.full.path=/usr/bin/pg_restore");
        }
        write("config/application.properties", lines.toArray(new String[0]));
        write("config/version.properties", "version=" + version);
    }

    @Before
    public void runDirectory() throws Exception {
        runDir = temp.newFolder("run");
        uploads = new File(runDir, "uploads");
        config(true, "12.6.0");
        // server_abc.log and uploads/work are written so the backup test can check that they are
        // left out of the zip.
        write("logs/manager.log", "log");
        write("logs/server_abc.log", "server log");
        write("uploads/1/2026-01-01/out.txt", "out");
        write("uploads/work/partial.tmp", "work");
        new File(runDir, "libs").mkdir();
        new File(runDir, "jre").mkdir();
        // Leftover copies from earlier runs are dropped before the base database is created anew.
        for (String database : databases()) {
            execute("postgres", "drop database " + database);
        }
        execute("postgres", "create database " + DATABASE);
        execute(DATABASE, "create table backed_up (id int)", "insert into backed_up values (1), (2)");
    }

    private int run(String input, String... args) throws Exception {
        // The child uses the same java binary and classpath as the test JVM. It runs in runDir so
        // its relative paths such as config/application.properties resolve there.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), BackupMain.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(runDir).redirectErrorStream(true).start();
        // Closing stdin after writing gives the tool end of input once the given answers are used
        // up. With "" it sees end of input at once.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Stdout and stderr are merged and read to the end before waitFor, so the child cannot
        // block on a full pipe.
        output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private static List<String> entries(File zip) throws IOException {
        List<String> result = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.stream().forEach(e -> result.add(e.getName()));
        }
        return result;
    }

    private List<String> renamed() {
        // Matches names ending in an underscore and twelve digits, the timestamp suffix added to
        // folders moved aside by a restore.
        return Arrays.asList(runDir.list()).stream().filter(n -> n.matches(".*_\\d{12}")).collect(Collectors.toList());
    }

    @Test
    public void backup() throws Exception {
        File zip = new File(temp.getRoot(), "backup.zip");
        assertEquals(0, run("", "backup", zip.getPath()));
        // The zip must hold info.txt, the config, the main log, the uploads under upload/ and a
        // database dump named after the database.
        assertTrue(output, output.contains("% completed."));
        List<String> entries = entries(zip);
        assertTrue(entries.containsAll(Arrays.asList("info.txt", "config/application.properties", "config/version.properties",
                "logs/manager.log", "upload/", "upload/1/2026-01-01/out.txt", "database/" + DATABASE + ".dump")));
        assertFalse(entries.contains("logs/server_abc.log"));
        assertFalse(entries.stream().anyMatch(e -> e.startsWith("upload/work")));

        // The rewritten config lacks the username, so a second backup must exit with 1 and name
        // the missing key.
        write("config/application.properties", "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/" + DATABASE);
        assertEquals(1, run("", "backup", zip.getPath()));
        assertTrue(output, output.contains("spring.datasource.username not found in config/application.properties"));
    }

    @Test
    public void restore() throws Exception {
        File zip = new File(temp.getRoot(), "backup.zip");
        // The operation name is given in upper case here and must still be accepted.
        assertEquals(0, run("", "BACKUP", zip.getPath()));
        execute(DATABASE, "insert into backed_up values (3)");
        write("uploads/1/2026-01-01/later.txt", "later");
        // These changes after the backup are later expected to be undone by the restore. They
        // include the table's third row, the later.txt upload and the config reduced to
        // server.port=1.
        write("config/application.properties", "server.port=1");

        // Answering "No" must end with exit code 1 without copying the database or renaming any
        // folder.
        assertEquals(1, run("No\n", "restore", zip.getPath()));
        assertEquals(Arrays.asList(DATABASE), databases());
        assertTrue(renamed().isEmpty());

        File withFolders = new File(temp.getRoot(), "folders.zip");
        // The copy puts directory entries config/ and logs/ ahead of the original entries, and the
        // restore must still succeed.
        try (ZipFile zipFile = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(withFolders.toPath()))) {
            out.putNextEntry(new ZipEntry("config/"));
            out.putNextEntry(new ZipEntry("logs/"));
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                IOUtils.copy(zipFile.getInputStream(entry), out);
            }
        }
        // Without pg_restore.full.path the tool asks for a folder. The answers are read in order,
        // and /no/such/folder must be reported as not found before /usr/bin is given.
        config(false, "12.6.0");
        assertEquals(0, run("maybe\nyes\n/no/such/folder\n/usr/bin\n", "restore", withFolders.getPath()));
        assertTrue(output, output.contains("Restore complete"));
        assertTrue(output.contains("\"/no/such/folder/pg_restore\" not found or invalid."));
        // The stamp is taken from one renamed folder. The other renamed folders and the database
        // copy must carry the same stamp.
        String stamp = renamed().get(0).replaceAll(".*_", "");
        assertEquals(Arrays.asList("logs_" + stamp, "restored_config_" + stamp, "uploads_" + stamp),
                renamed().stream().sorted().collect(Collectors.toList()));
        assertTrue(databases().contains(DATABASE + "_" + stamp));
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "postgres", "");
             Statement statement = con.createStatement();
             ResultSet rows = statement.executeQuery("select count(*) from backed_up")) {
            rows.next();
            // The table is back to the two rows of the backup, so the row inserted afterwards is
            // gone.
            assertEquals(2, rows.getInt(1));
        }
        assertTrue(new File(uploads, "1/2026-01-01/out.txt").exists());
        // The uploads folder is replaced by the backed-up one, so later.txt, written after the
        // backup, no longer exists.
        assertFalse(new File(uploads, "1/2026-01-01/later.txt").exists());
        assertTrue(new File(runDir, "logs/manager.log").exists());
        assertTrue(new File(runDir, "restored_config_" + stamp + "/application.properties").exists());
    }

    @Test
    public void refusedRestores() throws Exception {
        File zip = new File(temp.getRoot(), "backup.zip");
        assertEquals(0, run("", "backup", zip.getPath()));

        // The installation now claims version 12.7.0, newer than the 12.6.0 backup. The refusal
        // still ends with exit code 0, so only the message is checked.
        config(true, "12.7.0");
        assertEquals(0, run("yes\n", "restore", zip.getPath()));
        assertTrue(output, output.contains("You cannot restore from higher to lower Reporter version."));

        config(true, "12.6.0");
        File partial = new File(temp.getRoot(), "partial.zip");
        // Every non-database entry is copied as an empty entry and database/ is left out, so only
        // that missing folder is reported.
        try (ZipFile zipFile = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(partial.toPath()))) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (!entry.getName().startsWith("database/")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.closeEntry();
                }
            }
        }
        assertEquals(0, run("yes\n", "restore", partial.getPath()));
        assertTrue(output, output.contains("Not a valid reporter backup file, \"database/\" is missing."));

        // A socket listening on the configured port makes the tool report the server as running.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            config(true, "12.6.0", server.getLocalPort());
            assertEquals(0, run("yes\n", "restore", zip.getPath()));
            assertTrue(output, output.contains("Reporter seems running, restore cannot proceed."));
        }

        // Removing jre makes the run directory fail the installation check. Afterwards none of the
        // refused restores may have copied the database or renamed a folder.
        new File(runDir, "jre").delete();
        assertEquals(0, run("yes\n", "restore", zip.getPath()));
        assertTrue(output, output.contains("Not a valid reporter installation, \"jre\" missing."));
        assertEquals(Arrays.asList(DATABASE), databases());
        assertTrue(renamed().isEmpty());
    }

    @Test
    public void usage() throws Exception {
        // A missing zip path and an unknown operation must each print the usage and exit with 1.
        assertEquals(1, run("", "backup"));
        assertTrue(output, output.contains("USAGE:"));
        assertEquals(1, run("", "copy", "x.zip"));
        assertTrue(output, output.contains("Invalid operation.") && output.contains("USAGE:"));
    }
}
