/*
 * Builds a support-data zip from client-chosen options and serves it for download. The client
 * fetches the available options, starts the run with the chosen ones, polls status or cancels, and
 * then downloads the file. Options, progress and the zip are held in SupportDataServiceImpl
 * between these calls.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.commons.ProcessStatus;
import com.torlelin.manager.entities.client.SupportDataOptions;
import com.torlelin.manager.service.impl.SupportDataServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/supportData")
public class SupportDataRestController {

    @Autowired
    private SupportDataServiceImpl supportDataService;

    @GetMapping("/options")
    public SupportDataOptions getAvailableOptions() {
        return supportDataService.getAvailableOptions();
    }

    /**
     * Passes the options directly to run(options).
     */
    @PostMapping("/prepare")
    public void prepare(@RequestBody SupportDataOptions options) {
        supportDataService.run(options);
    }

    /**
     * Stores the options on the service first, because the no-argument run() that follows takes no
     * options of its own.
     */
    @PostMapping("/start")
    public void start(@RequestBody SupportDataOptions options) {
        supportDataService.setOptions(options);
        supportDataService.run();
    }

    @GetMapping("/status")
    public ProcessStatus getStatus() {
        return supportDataService.getStatus();
    }

    @GetMapping("/cancel")
    public void cancel() {
        supportDataService.cancel();
    }

    /**
     * The download name is built from the current time in the pattern yyyyMMdd_HHmmss, not from
     * the server file's name. The zip is deleted after streaming unless keep=true is given, so a
     * missing keep parameter also deletes it.
     */
    @GetMapping("/file")
    public void getZipFile(@RequestParam(value = "keep", required = false) Boolean keep, HttpServletResponse response) throws IOException {
        final File zipFile = supportDataService.getZipFile();
        final String returnedZipName = "reporter_support_data_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setContentLength((int) zipFile.length());
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + returnedZipName);
        final OutputStream out = response.getOutputStream();
        try (InputStream in = new FileInputStream(zipFile)) {
            StreamUtils.copy(in, out);
        }
        out.flush();
        if (keep == null || !keep) {
            supportDataService.deleteZipFile();
        }
    }
}
