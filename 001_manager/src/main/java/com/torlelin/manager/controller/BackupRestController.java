/*
 * Exposes the backup process over HTTP: start it, poll its progress, cancel it and download the
 * zip it produced. The controller holds no state of its own. The running process, its status and
 * its zip file live in BackupServiceImpl, so a client is expected to start a backup, poll status
 * until it finishes, and then fetch the file.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.commons.ProcessStatus;
import com.torlelin.manager.service.impl.BackupServiceImpl;
import com.torlelin.manager.service.interfaces.ProjectService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/backup")
public class BackupRestController {

    @Autowired
    private BackupServiceImpl backupService;
    @Autowired
    private ProjectService projectService;

    /**
     * Runs the backup inside the request thread. The call returns only when backupService.run is
     * done, and it requires the current user to be a cloud admin.
     */
    @PostMapping("/prepare")
    public void prepare(@RequestParam("file") String zipFileName) {
        projectService.checkCurrentUserIsCloudAdmin();
        backupService.run(zipFileName);
    }

    /**
     * Same admin check as prepare, but runAsync lets the request return at once. Progress is then
     * read through the status endpoint.
     */
    @GetMapping("/start")
    public void start(@RequestParam("file") String zipFileName) {
        projectService.checkCurrentUserIsCloudAdmin();
        backupService.runAsync(zipFileName);
    }

    @GetMapping("/status")
    public ProcessStatus getStatus() {
        return backupService.getStatus();
    }

    @GetMapping("/cancel")
    public void cancel() {
        backupService.cancel();
    }

    /**
     * Streams whatever zip file the service currently holds as an attachment named after that
     * file. The file is deleted only when remove=true is passed. Deletion happens after the copy
     * and flush, so the client has the whole body before the file goes.
     */
    @GetMapping("/file")
    public void getZipFile(@RequestParam(value = "remove", required = false) Boolean remove, HttpServletResponse response) throws IOException {
        final File zipFile = backupService.getZipFile();
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setContentLength((int) zipFile.length());
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + zipFile.getName());
        final OutputStream out = response.getOutputStream();
        try (InputStream in = new FileInputStream(zipFile)) {
            StreamUtils.copy(in, out);
        }
        out.flush();
        if (remove != null && remove) {
            backupService.deleteZipFile();
        }
    }
}
