package com.torlelin.manager.service.interfaces;

import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.TestView;

import java.io.File;
import java.util.Map;

/**
 * Handles the actions done on a test view.
 */
public interface TestViewService {
	
	public TestView findById(long testViewId);

	/**
	 * Creates or updates a test view if it already exists.
	 *
	 * @param testView data
	 */
	public TestView createOrUpdateTestView(TestView testView);

	/**
	 * Overload with the owning project given explicitly.
	 */
	public TestView createOrUpdateTestView(Project project, TestView testView);

	/**
	 *  Updates a test view name and max tests.
	 *
	 * @param updateAttributes fields to update
	 */
	public TestView updateTestView(Map<String, Object> updateAttributes);

	public void deleteTestView(Long testViewId);

	/**
	 * Both summary methods render the given view to a File and declare Exception, so any failure
	 * reaches the caller.
	 */
	public File summaryAsPdf(TestView testView) throws Exception;
	
	public File summaryAsHtml(TestView testView) throws Exception;

	public void createDefaultTestView(Project project);
}
