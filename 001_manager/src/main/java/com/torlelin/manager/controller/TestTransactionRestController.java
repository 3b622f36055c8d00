/*
 * Offers thin REST endpoints under /api/testtx that hand each call to TestTransactionServiceImpl:
 * create, fetch by id and delete, upload a video for a transaction, page through transaction
 * names, and query plain or aggregated data. The controller keeps no state of its own.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.entities.client.AggregatedDataRequest;
import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.server.TestTransaction;
import com.torlelin.manager.service.impl.TestTransactionServiceImpl;

import java.io.IOException;
import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/testtx")
public class TestTransactionRestController {

    /**
     * Injected as the concrete implementation class rather than through an interface.
     */
    @Autowired
    private TestTransactionServiceImpl testTransactionService;

    @PostMapping
    public Long create(@Valid @RequestBody TestTransaction testTransaction) {
        return testTransactionService.create(testTransaction);
    }

    @GetMapping("/{id}")
    public TestTransaction getById(@PathVariable("id") Long id) {
        return testTransactionService.getById(id);
    }

    @DeleteMapping("/{id}")
    public void delete(@PathVariable("id") Long id) {
        testTransactionService.delete(id);
    }

    @PostMapping("/{id}/video")
    public String uploadVideo(@PathVariable Long id, @RequestParam("file") MultipartFile file) throws IOException {
        return testTransactionService.uploadVideo(id, file);
    }

    @GetMapping("/names")
    public List<String> getTestTransactionNames(@RequestParam(name = "containing", required = false) String containing,
                                                @RequestParam("skip") int skip,
                                                @RequestParam("limit") int limit) {
        return testTransactionService.getTestTransactionNames(containing, skip, limit);
    }

    @PostMapping("/list")
    public DataResponse list(@RequestBody DataRequest request) {
        return testTransactionService.list(request);
    }

    @PostMapping("/aggregated")
    public DataResponse aggregated(@RequestBody AggregatedDataRequest request) {
        return testTransactionService.aggregated(request);
    }

}
