/*
 * Serves the saved test views of the selected project under /api/testView: listing them, searching
 * them by key names, reading, creating, updating and deleting single views, and downloading a
 * summary of a view as a PDF or HTML file. List and key-name queries go straight to
 * TestViewRepository and are scoped to the project from ProjectService. Single-view operations and
 * rendering go through TestViewService. Both summary endpoints share one download helper that
 * streams the generated file into the response and then deletes it.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.server.TestView;
import com.torlelin.manager.entities.server.TestViewGenerals;
import com.torlelin.manager.repository.interfaces.TestViewRepository;
import com.torlelin.manager.service.interfaces.ProjectService;
import com.torlelin.manager.service.interfaces.TestViewService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/testView")
public class TestViewRestController {

    @Autowired
    private TestViewRepository testViewRepository;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private TestViewService testViewService;

    @GetMapping
    public Collection<TestViewGenerals> list() {
        return testViewRepository.findByProject(
                projectService.getSelectedProject().get());
    }


    @PostMapping("/list")
    public DataResponse listByDataRequest(@RequestBody DataRequest dataRequest) {
        return testViewRepository.findByProjectAndDataRequest(
                projectService.getSelectedProject().get(), dataRequest);
    }

    /**
     * @param keyName test view key
     *                listUsesKeyName is an endpoint that lists all test views that
     *                contain the key name given.
     */
    @GetMapping("/listUsesKeyName/{keyName}/")
    public Collection<TestViewGenerals> listUsesKeyName(@PathVariable String keyName) {
        return testViewRepository.listUsesKeyName(projectService.getSelectedProject().get(),
                                                  keyName);
    }

    /**
     * @param keyNames test view keys
     *                 listUsesKeyNames is an endpoint that lists all test views that
     *                 contain the key names related to the keyNames param.
     */
    @PostMapping("/listUsesKeyNames")
    public Collection<TestViewGenerals> listUsesKeyNames(@RequestBody List<String> keyNames) {
        return testViewRepository.listUsesKeyNames(projectService.getSelectedProject().get(),
                                                   keyNames);
    }

    /**
     * @param keyNames test view keys
     *                 countUsesKeyNames is an endpoint that counts all test views that
     *                 contain the key names related to the keyNames param.
     */
    @PostMapping("/countUsesKeyNames")
    public long countUsesKeyNames(@RequestBody List<String> keyNames) {
        return testViewRepository.countUsesKeyNames(projectService.getSelectedProject().get(), keyNames);
    }

    @GetMapping("/{id}")
    public TestView byId(@PathVariable long id) {
        return testViewService.findById(id);
    }

    @PostMapping
    public TestView createOrUpdate(@RequestBody TestView testView) {
        return testViewService.createOrUpdateTestView(testView);
    }

    @PutMapping
    public TestView update(@RequestBody Map<String, Object> values) {
        return testViewService.updateTestView(values);
    }

    @DeleteMapping("/{id}")
    public void delete(@PathVariable long id) {
        testViewService.deleteTestView(id);
    }

    /**
     * Sets the download headers from the file's size and the given name, copies the file into the
     * response, flushes it, and then deletes the file. The headers have to be set before the first
     * byte is written.
     */
    private void download(File file, String fileName, HttpServletResponse response) throws Exception {
        response.setContentType("application/octet-stream");
        response.setContentLength((int) file.length());
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);

        OutputStream out = response.getOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            StreamUtils.copy(in, out);
        }

        out.flush();
        file.delete();
    }

    @GetMapping("/summary/pdf")
    public void summaryAsPdf(@RequestParam("testView") String jsonTestView, HttpServletResponse response) throws Exception {
        TestView testView = TestView.fromString(jsonTestView);
        File file = testViewService.summaryAsPdf(testView);
        // The file is named summary_<selected project id>_yyyyMMdd_HHmmss.pdf, using the server's
        // current local time.
        download(file, String.format("summary_%d_%s.pdf",
                projectService.getSelectedProjectId(),
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
        ), response);
    }

    @GetMapping("/summary/html")
    public void summaryAsHtml(@RequestParam("testView") String jsonTestView, HttpServletResponse response) throws Exception {
        TestView testView = TestView.fromString(jsonTestView);
        File file = testViewService.summaryAsHtml(testView);
        // Same naming as the PDF summary, ending in .html.
        download(file, String.format("summary_%d_%s.html",
                projectService.getSelectedProjectId(),
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())
        ), response);
    }

}
