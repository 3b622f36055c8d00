/*
 * Adds and lists test data items for a test under /api/testdata. Each operation has one form
 * taking an explicit projectId and one that uses projectService.getSelectedProjectId(). Both forms
 * end in TestService. Creation takes a multipart form: "items" carries a JSON array parsed into
 * TestDataItemDto objects, and "files" may be absent.
 */
package com.torlelin.manager.controller;

import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.client.TestDataItemDto;
import com.torlelin.manager.service.interfaces.ProjectService;
import com.torlelin.manager.service.interfaces.TestService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/testdata")
public class TestDataItemRestController
{
	@Autowired
	private ProjectService projectService;

	@Autowired
	private TestService testService;

	/**
	 * Keeps the List<TestDataItemDto> element type, which erasure would otherwise lose, so Jackson
	 * builds DTOs instead of maps.
	 */
	private static final TypeReference<List<TestDataItemDto>> LIST_TEST_DATA_ITEM_DTO_REF =
		new TypeReference<List<TestDataItemDto>>() {};

	@PostMapping(value = "/{projectId}/{testId}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public List<Long> create(@PathVariable("projectId") long projectId, @PathVariable("testId") long testId,
		@RequestParam("items") String items,
		@RequestParam(value = "files", required = false) List<MultipartFile> files)
		throws Exception
	{
		// A new mapper is made per call. Malformed "items" JSON throws here, before TestService is
		// reached, and the exception propagates through the throws clause.
		ObjectMapper objectMapper = new ObjectMapper();
		List<TestDataItemDto> testDataItems = objectMapper.readValue(items, LIST_TEST_DATA_ITEM_DTO_REF);
		// Returns whatever list of ids addTestData produces for the parsed items and any uploaded
		// files.
		return testService.addTestData(projectId, testId, testDataItems, files);
	}

	@PostMapping(value = "/{testId}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	public List<Long> create(@PathVariable("testId") long testId, @RequestParam("items") String items,
		@RequestParam(value = "files", required = false) List<MultipartFile> files) throws Exception
	{
		// Fills in the session's selected project and delegates to the explicit-project variant.
		return create(projectService.getSelectedProjectId(), testId, items, files);
	}

	@PostMapping("/list/{projectId}/{testId}")
	public DataResponse list(@PathVariable("projectId") long projectId, @PathVariable("testId") long testId,
		@RequestBody DataRequest request)
	{
		// Paging or filtering in DataRequest is interpreted by TestService.listTestData, not here.
		return testService.listTestData(projectId, testId, request);
	}

	@PostMapping("/list/{testId}")
	public DataResponse list(@PathVariable("testId") long testId, @RequestBody DataRequest request)
	{
		// Uses the same selected-project lookup as the short create variant.
		return testService.listTestData(projectService.getSelectedProjectId(), testId, request);
	}
}
