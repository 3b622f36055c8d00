/*
 * Runs backup and support data jobs through REST as the cloud admin, then downloads and inspects
 * the zips and cancels running jobs. The static block points pg_dump.full.path at a script that
 * prints for a while before running the real pg_dump, so a job started by a test is still running
 * when the test asks to cancel it. waitWhile polls a job's status until its state changes. The
 * last test checks that alice, who is no cloud admin, gets 403 on each of these endpoints.
 */
package com.torlelin.manager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelin.manager.CloudTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * As a cloud admin: the backup over REST, the support data, and the cancel of both. pg_dump is a
 * script that talks a while before it dumps, so that a cancel finds the work running.
 */
public class BackupAndSupportDataTest extends CloudTestBase {

    /**
     * All three parts chosen, so the zip includes the database dump.
     */
    private static final Map<String, Object> SUPPORT_OPTIONS = values("config", true, "logs", true, "database", true);

    static {
        try {
            File script = File.createTempFile("slow_pg_dump", ".sh");
            // Forty lines a tenth of a second apart take about four seconds, then exec hands its
            // arguments to the real pg_dump.
            Files.write(script.toPath(), Arrays.asList("#!/bin/sh",
                    "for i in $(seq 1 40); do echo \"waiting $i\"; sleep 0.1; done",
                    "exec /usr/bin/pg_dump \"$@\""));
            // The server runs the script as a program, so it must be executable.
            script.setExecutable(true);
            // Runs when the class loads, before Spring resolves ${test.pg.dump} in the base
            // class's properties.
            System.setProperty("test.pg.dump", script.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> status(String service) {
        // Asks as the cloud admin and with no project header.
        return ok(call(HttpMethod.GET, "/api/" + service + "/status", ADMIN, null, null, Map.class));
    }

    /**
     * Polls every 100 ms, up to 600 times (about a minute), while the state equals the one given;
     * it returns the last status, which can still be in that state if time runs out, so callers
     * assert on it.
     */
    private Map<String, Object> waitWhile(String service, String state) throws InterruptedException {
        Map<String, Object> status = status(service);
        for (int i = 0; i < 600 && state.equals(status.get("state")); i++) {
            Thread.sleep(100);
            status = status(service);
        }
        return status;
    }

    @Test
    public void backupOverRest() throws Exception {
        // A work folder inside the upload folder must be left out of the backup.
        File work = new File(UPLOAD_FOLDER, "work");
        work.mkdirs();
        Files.write(new File(work, "partial.tmp").toPath(), "work".getBytes());
        // A test with a text attachment, so the backup has an upload to include.
        String testId = ok(call(HttpMethod.POST, "/api/tests/json", ADMIN, null, values("name", "backed up"), String.class));
        ok(upload("/api/tests/file/" + testId + "/text", ADMIN, null, "kept.txt", "kept".getBytes()));
        // Absolute, because the server resolves the file parameter itself; any file from an
        // earlier run is removed first.
        File zip = new File("target/backup-rest.zip").getAbsoluteFile();
        zip.delete();

        // start returns at once; the job runs in the background.
        ok(call(HttpMethod.GET, "/api/backup/start?file=" + zip, ADMIN, null, null, String.class));
        Map<String, Object> status = waitWhile("backup", "RUNNING");
        assertEquals("COMPLETED", status.get("state"));
        assertEquals("admin", status.get("startedBy"));
        assertEquals(zip.getPath(), status.get("info"));
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.stream().forEach(e -> names.add(e.getName()));
        }
        // info.txt comes first in the zip.
        assertEquals("info.txt", names.get(0));
        assertTrue(names.contains("config/version.properties"));
        assertTrue(names.stream().anyMatch(n -> n.startsWith("logs/")));
        // The attachment sits somewhere under upload/ and keeps its file name.
        assertTrue(names.stream().anyMatch(n -> n.startsWith("upload/") && n.endsWith("/kept.txt")));
        assertFalse(names.stream().anyMatch(n -> n.startsWith("upload/work")));
        assertTrue(names.contains("database/manager_test.dump"));

        // remove=true asks the server to delete the zip once it has sent it.
        byte[] handedOver = ok(call(HttpMethod.GET, "/api/backup/file?remove=true", ADMIN, null, null, byte[].class));
        assertTrue(entries(handedOver).contains("database/manager_test.dump"));
        // The file goes after its last byte has been sent, so the test waits up to five seconds
        // for it to disappear.
        for (int i = 0; i < 50 && zip.exists(); i++) {
            Thread.sleep(100); // the file goes after its last byte has been sent
        }
        assertFalse(zip.exists());
        // With its file removed, the job is back to IDLE.
        assertEquals("IDLE", status("backup").get("state"));

        // prepare finishes its work before it returns, so the state is COMPLETED right after the
        // call.
        ok(call(HttpMethod.POST, "/api/backup/prepare?file=" + zip, ADMIN, null, null, String.class));
        assertEquals("COMPLETED", status("backup").get("state"));
        // Without remove the download leaves the zip in place.
        assertTrue(entries(ok(call(HttpMethod.GET, "/api/backup/file", ADMIN, null, null, byte[].class))).contains("info.txt"));
        assertTrue(zip.exists());

        ok(call(HttpMethod.GET, "/api/backup/start?file=" + zip, ADMIN, null, null, String.class));
        // Returns as soon as the new job's state is no longer IDLE; the slow script keeps it
        // running.
        waitWhile("backup", "IDLE");
        ok(call(HttpMethod.GET, "/api/backup/cancel", ADMIN, null, null, String.class));
        status = status("backup");
        assertEquals("CANCELED", status.get("state"));
        assertEquals("admin", status.get("canceledBy"));
        // A canceled backup leaves no zip behind.
        assertFalse(zip.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void supportData() throws Exception {
        // All three parts are offered on this server.
        Map<String, Object> options = ok(call(HttpMethod.GET, "/api/supportData/options", ADMIN, null, null, Map.class));
        assertEquals(true, options.get("config"));
        assertEquals(true, options.get("logs"));
        assertEquals(true, options.get("database"));
        // A request whose only option is config set to false chooses no part and is answered with
        // 400.
        assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.POST, "/api/supportData/prepare", ADMIN, null,
                values("config", false), String.class).getStatusCode());

        // Config and logs without the database, so the zip must hold no database/ entries.
        ok(call(HttpMethod.POST, "/api/supportData/prepare", ADMIN, null, values("config", true, "logs", true), String.class));
        // keep=true leaves the file on the server for a later download.
        List<String> names = entries(ok(call(HttpMethod.GET, "/api/supportData/file?keep=true", ADMIN, null, null, byte[].class)));
        assertEquals("info.txt", names.get(0));
        assertTrue(names.contains("config/version.properties"));
        assertFalse(names.stream().anyMatch(n -> n.startsWith("database/")));
        // Because the file was kept it can be fetched again; without keep this download releases
        // it.
        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "/api/supportData/file", ADMIN, null, null, byte[].class).getStatusCode());
        // Waits until the released file takes the job out of COMPLETED, after which a download is
        // refused with 400.
        waitWhile("supportData", "COMPLETED");
        assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.GET, "/api/supportData/file", ADMIN, null, null, String.class).getStatusCode());

        ok(call(HttpMethod.POST, "/api/supportData/start", ADMIN, null, SUPPORT_OPTIONS, String.class));
        Map<String, Object> status = waitWhile("supportData", "RUNNING");
        assertEquals("COMPLETED", status.get("state"));
        assertTrue(entries(ok(call(HttpMethod.GET, "/api/supportData/file", ADMIN, null, null, byte[].class)))
                .contains("database/manager_test.dump"));

        // Started again so that cancel finds it running, as in the backup test.
        ok(call(HttpMethod.POST, "/api/supportData/start", ADMIN, null, SUPPORT_OPTIONS, String.class));
        waitWhile("supportData", "IDLE");
        ok(call(HttpMethod.GET, "/api/supportData/cancel", ADMIN, null, null, String.class));
        status = status("supportData");
        assertEquals("CANCELED", status.get("state"));
        assertEquals("admin", status.get("canceledBy"));
        // A canceled job has no file to hand out.
        assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.GET, "/api/supportData/file", ADMIN, null, null, String.class).getStatusCode());
    }

    @Test
    public void onlyForCloudAdmins() {
        // Alice is an admin of shop but not a cloud admin, so every one of these GETs must be
        // refused; the path is the failure message.
        for (String path : new String[]{"/api/backup/status", "/api/backup/cancel", "/api/backup/file", "/api/backup/start?file=x.zip",
                "/api/supportData/options", "/api/supportData/status", "/api/supportData/cancel", "/api/supportData/file"}) {
            assertEquals(path, HttpStatus.FORBIDDEN, call(HttpMethod.GET, path, ALICE, null, null, String.class).getStatusCode());
        }
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.POST, "/api/backup/prepare?file=x.zip", ALICE, null, null, String.class).getStatusCode());
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.POST, "/api/supportData/prepare", ALICE, null, SUPPORT_OPTIONS, String.class).getStatusCode());
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.POST, "/api/supportData/start", ALICE, null, SUPPORT_OPTIONS, String.class).getStatusCode());
    }
}
