/*
 * Manages saved test views and renders summary reports for them. Create, update and delete each
 * check through the user service that the caller can reach the view's project, and that they are a
 * cloud or project admin or the view's creator. Saving a full view first validates its name, key
 * names and filter items against the project's keys. Reports query grouped test counts from the
 * test service: one count per status and two failure-rate tables. They draw a donut chart to PNG
 * and fill a FreeMarker template into a temporary HTML file, which the PDF path renders and then
 * deletes.
 */
package com.torlelin.manager.service.impl;

import com.torlelin.manager.config.FreemarkerHolder;
import com.torlelin.manager.entities.client.DataRequest;
import com.torlelin.manager.entities.client.DataResponse;
import com.torlelin.manager.entities.client.GroupedTestsRequest;
import com.torlelin.manager.entities.server.Key;
import com.torlelin.manager.entities.server.Project;
import com.torlelin.manager.entities.server.Test;
import com.torlelin.manager.entities.server.TestView;
import com.torlelin.manager.entities.server.TestViewFilterItem;
import com.torlelin.manager.repository.interfaces.TestViewRepository;
import com.torlelin.manager.service.interfaces.KeyService;
import com.torlelin.manager.service.interfaces.TestService;
import com.torlelin.manager.service.interfaces.TestViewService;

import freemarker.template.Template;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.PieChart;
import org.knowm.xchart.PieChartBuilder;
import org.knowm.xchart.PieSeries;
import org.knowm.xchart.style.PieStyler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.xhtmlrenderer.simple.PDFRenderer;

@Service
public class TestViewServiceImpl implements TestViewService {

    /**
     * Holds the collaborators that the methods below call, all injected by Spring. UserServiceImpl
     * is used directly for the current user's identity, admin rights and selected project.
     */
    private Logger logger = LoggerFactory.getLogger(TestViewServiceImpl.class);

    @Autowired
    private TestViewRepository testViewRepository;
    @Autowired
    private KeyService keyService;
    @Autowired
    private TestService testService;
    @Autowired
    private FreemarkerHolder freemarkerHolder;

    @Autowired
    private UserServiceImpl userService;

    /**
     * Keys shared by the summary rows and the filter checks. STATUS_CODE is both a filter property
     * name and the field a status filter item must use. VALUE, COLOR and FAILURE_RATE are map keys
     * read back by the chart and the sort.
     */
    private static final String STATUS_CODE = "status_code";
    private static final String VALUE = "value";
    private static final String COLOR = "color";
    private static final String FAILURE_RATE = "failureRate";
    private static final String DEFAULT = "Default";

    @Override
    public TestView findById(long id) {
        // Missing ids fail before the access check, so the check always receives a loaded view's
        // project.
        TestView testView = testViewRepository.findOne(id);
        if (testView == null) {
            throw new EntityNotFoundException("TestView not found: " + id);
        }
        userService.checkCurrentUserCanAccessProject(testView.getProject());
        return testView;
    }

    @Override
    public TestView createOrUpdateTestView(Project project, TestView testView) {
        userService.checkCurrentUserCanAccessProject(project);
        String name = testView.getName();
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Test view's name cannot be blank.");
        }
        // An id of 0 marks a new view, which is bound to the given project. An existing view keeps
        // its stored project and creator.
        if (0 == testView.getId()) {
            testView.setProject(project);
        }
        if (0 != testView.getId()) {
            TestView tv = testViewRepository.findOne(testView.getId());
            if (tv == null) {
                throw new EntityNotFoundException("Try to update non-existing TestView");
            } else {
                // An incoming view without a project takes the stored one. A project id other than
                // the given one, on the incoming or the stored view, is rejected, so views never
                // move between projects.
                if (testView.getProject() == null) {
                    testView.setProject(tv.getProject());
                }
                if (project.getId().compareTo(testView.getProject().getId()) != 0
                        || project.getId().compareTo(tv.getProject().getId()) != 0) {
                    throw new IllegalArgumentException("TestView's project cannot be changed.");
                }
                testView.setCreatedBy(tv.getCreatedBy());
            }
            // Only an admin or the stored view's creator may update it. The creator was just
            // copied onto the incoming view, so comparing against the stored one is equivalent.
            boolean isAdmin = userService.isCurrentUserCloudAdmin()
                || userService.isCurrentUserProjectAdmin(project);
            if( ! isAdmin && ! tv.getCreatedBy().equals(userService.getCurrentUserName()) ) {
                throw new AccessDeniedException("You are not authorized to update this TextView: "+testView.getId());
            }
            // ObjectUtils.compare treats null as smaller than any value. Going from null to false
            // therefore counts as a change and needs an admin.
            if( ObjectUtils.compare(testView.getShowInDashboard(), tv.getShowInDashboard()) != 0) {
                if( ! isAdmin ) {
                    throw new AccessDeniedException("Only admins can change showInDashboard");
                }
            }
        }
        {
            // testView is reassigned by the save further down, so the lambda needs this
            // effectively final copy. A view with the same name in the project is accepted only
            // when it is the view being updated, matched by id.
            TestView testViewToCheck = testView;
            testViewRepository.findByProjectAndName(project, name).ifPresent(tv -> {
                        if (testViewToCheck.getId() != tv.getId()) {
                            throw new EntityExistsException(String.format("Test view named \"%s\" already exists.", name));
                        }
                    }
            );
        }
        if (StringUtils.isBlank(testView.getByKey()) || StringUtils.isBlank(testView.getGroupByKey1()) ||
                StringUtils.isBlank(testView.getGroupByKey2())) {
            throw new IllegalArgumentException("byKey, groupByKey1 and groupByKey2 are required.");
        }

        {
            // Collects every key name the view refers to: the sort key, both group keys, filter
            // fields other than the status pseudo-field, and the extra column keys. The Set drops
            // duplicates, so each name is checked once.
            Set<String> testViewKeyNames =
                    new HashSet<>(Arrays.asList(testView.getByKey(), testView.getGroupByKey1(), testView.getGroupByKey2()));
            testView.getFilter().stream().filter(f -> !STATUS_CODE.equals(f.getFieldOrKey())).forEach(f -> testViewKeyNames.add(f.getFieldOrKey()));
            testViewKeyNames.addAll(testView.getKeys());
            List<String> projectKeyNames = keyService.getProjectKeys(project).stream().map(Key::getName).collect(Collectors.toList());
            // has_attachment is accepted as a key even though it is not one of the project's
            // stored keys.
            projectKeyNames.add("has_attachment");
            testViewKeyNames.forEach(tvn -> {
                projectKeyNames.stream().filter(pn -> pn.equals(tvn)).findFirst().orElseThrow(() ->
                        new IllegalArgumentException(String.format("Field \"%s\" in test view does not exists in project \"%s\" ID:%d",
                                tvn, project.getName(), project.getId())));
            });
        }
        // Filter items not flagged as persisted are dropped before validation, so they are neither
        // checked nor saved.
        testView.getFilter().removeIf(i -> !i.getPersisted());
        int isByKeyCount = 0;
        int isStatusCount = 0;
        for (TestViewFilterItem filterItem : testView.getFilter()) {
            // A status item must use status_code with "=" and a value found in
            // Test.STATUS_CODES_AS_STR_LIST. Every item needs a non-null value, and no item may be
            // both the by-key item and the status item.
            if (DataRequest.FilterItem.VALID_OPERATORS.indexOf(filterItem.getOperator()) == -1) {
                throw new IllegalArgumentException("Invalid operator in filter item: " + filterItem.getOperator());
            }
            if (filterItem.getIsStatus() && !STATUS_CODE.equals(filterItem.getFieldOrKey())) {
                throw new IllegalArgumentException("When isStatus == true property must be \"status_code\".");
            }
            if (STATUS_CODE.equals(filterItem.getFieldOrKey()) && !filterItem.getIsStatus()) {
                throw new IllegalArgumentException("When property == \"status_code\" isStatus must be true.");
            }
            if (filterItem.getValue() == null) {
                throw new IllegalArgumentException("Filter item value is required.");
            }
            if (filterItem.getIsByKey() && filterItem.getIsStatus()) {
                throw new IllegalArgumentException("isByKey and isStatus both cannot be true at same time.");
            }
            if (filterItem.getIsStatus()) {
                if (!"=".equals(filterItem.getOperator())) {
                    throw new IllegalArgumentException("When isStatus == true operator must be \"=\".");
                }
                if (Test.STATUS_CODES_AS_STR_LIST.indexOf(filterItem.getValue()) == -1) {
                    throw new IllegalArgumentException("When isStatus == true value must be one of this: " + Test.STATUS_CODES_AS_STR_LIST);
                }
            }
            isByKeyCount += filterItem.getIsByKey() ? 1 : 0;
            isStatusCount += filterItem.getIsStatus() ? 1 : 0;
        }
        // Counted across all items, at most one by-key item and one status item may exist.
        if (isByKeyCount > 1) {
            throw new IllegalArgumentException("More than one isByKey == true found.");
        }
        if (isStatusCount > 1) {
            throw new IllegalArgumentException("More than one isStatus == true found.");
        }
        testView = testViewRepository.save(testView);
        logger.info("TestView \"{}\" ID:{} saved.", testView.getName(), testView.getId());
        return testView;
    }

    @Override
    public TestView createOrUpdateTestView(TestView testView) {
        return createOrUpdateTestView(userService.getCurrentUserSelectedProject(), testView);
    }

    @Override
    public TestView updateTestView(Map<String, Object> values) {
        int id = (int) values.get("id");
        TestView testView = testViewRepository.findById((long) id).orElseThrow(
                () -> new EntityNotFoundException("Test view not found"));
        userService.checkCurrentUserCanAccessProject(testView.getProject());
        boolean isAdmin = userService.isCurrentUserCloudAdmin()
                || userService.isCurrentUserProjectAdmin(testView.getProject());
        boolean changed = false;
        String name = (String) values.get("name");
        if( name != null ) {
            if( StringUtils.isBlank(name) ) {
                throw new IllegalArgumentException("Test view's name cannot be blank.");
            }
            // The uniqueness lookup runs only when the name actually differs. Resubmitting the
            // current name is therefore not rejected as a duplicate of itself.
            changed = name.compareTo(testView.getName()) != 0;
            if( changed ) {
                Optional<TestView> optionalTestView = testViewRepository.findByProjectAndName(testView.getProject(), name);
                if (optionalTestView.isPresent()) {
                    throw new EntityExistsException(String.format("Test view named \"%s\" already exists.", name));
                }
            }
            testView.setName(name);
        }
        Boolean showInDashboard = (Boolean) values.get("showInDashboard");
        if( showInDashboard != null ) {
            boolean showInDashboardChanged = ObjectUtils.compare(showInDashboard, testView.getShowInDashboard()) != 0;
            if( showInDashboardChanged && ! isAdmin ) {
                throw new AccessDeniedException("Only admins can change showInDashboard");
            }
            // changed stays true once either field differs, and it drives both the creator check
            // and whether save runs.
            changed = changed || showInDashboardChanged;
            testView.setShowInDashboard(showInDashboard);
        }
        // The ownership check applies only when something changed. A non-owner sending identical
        // values gets the view back unsaved rather than an error.
        if( changed && ! isAdmin && ! testView.getCreatedBy().equals(userService.getCurrentUserName()) ) {
            throw new AccessDeniedException("You are not authorized to update this TextView: "+testView.getId());
        }
        if( changed ) {
            testView = testViewRepository.save(testView);
            logger.info("TestView \"{}\" ID:{} updated.", testView.getName(), id);
        } else  {
            logger.info("TestView \"{}\" ID:{} no change.", testView.getName(), id);
        }
        return testView;
    }

    @Override
    public void deleteTestView(Long id) {
        TestView testView = testViewRepository.findById(id).orElseThrow(
                () -> new EntityNotFoundException("Test view not found"));
        userService.checkCurrentUserCanAccessProject(testView.getProject());
        boolean isAdmin = userService.isCurrentUserCloudAdmin()
                || userService.isCurrentUserProjectAdmin(testView.getProject());
        if( ! isAdmin && ! testView.getCreatedBy().equals(userService.getCurrentUserName()) ) {
            throw new AccessDeniedException("You are not authorized to delete this TextView: "+testView.getId());
        }
        testViewRepository.delete(id);
        logger.info("TestView \"{}\" ID:{} deleted.", testView.getName(), id);
    }

    /**
     * If a status is on the filter, substitute the status text with its code.
     */
    private void checkStatusCodeInFilter(List<DataRequest.FilterItem> filter) {
        filter.forEach(f -> {
            Object value = f.getValue();
            // Values that are already numbers are left alone. Text is replaced by its index in
            // Test.STATUS_CODES_AS_STR_LIST, which is -1 when the text is not in the list.
            if (STATUS_CODE.equals(f.getProperty()) && !(value instanceof Number)) {
                f.setValue(Test.STATUS_CODES_AS_STR_LIST.indexOf(value));
            }
        });
    }

    /**
     * Builds one row per status with a positive count, in the order of Test.STATUS_NAMES, plus a
     * final "All" row holding their sum and flagged isAll. The view's status filter item is left
     * out, so every status is counted. Each count is read from the first data row under "<status
     * name lowercased>Count".
     */
    private List<Map<String, Object>> getSummaryByStatus(TestView testView) {
        GroupedTestsRequest request = new GroupedTestsRequest();
        List<DataRequest.FilterItem> filter = testView.getFilter().stream().filter(f -> !f.getIsStatus()).
                map(f -> new DataRequest.FilterItem(f.getFieldOrKey(), f.getOperator(), f.getValue())).
                collect(Collectors.toList());
        request.setFilter(filter);
        request.setPivotBy(Collections.singletonList("status"));
        DataResponse response = testService.groupedTests(request);
        @SuppressWarnings("unchecked") Map<String, Object> row = (Map<String, Object>) response.getData().get(0);
        List<Map<String, Object>> result = new ArrayList<>();
        long all = 0;
        for (int i = 0; i < Test.STATUS_NAMES.length; i++) {
            String name = Test.STATUS_NAMES[i];
            String keyName = name.toLowerCase() + "Count";
            Long value = (Long) row.get(keyName);
            if (value != null && value > 0) {
                Map<String, Object> newRow = new HashMap<>();
                Color color = Test.STATUS_COLORS[i];
                newRow.put("name", name);
                newRow.put(VALUE, value);
                newRow.put(COLOR, color);
                // Keeps only the low 24 bits of the ARGB value. For example, red (255,0,0) gives
                // getRGB 0xFFFF0000, which masks to 0xff0000 and prints as "#ff0000".
                newRow.put("htmlColor", String.format("#%06x", color.getRGB() & 0xffffff));
                result.add(newRow);
                all += value;
            }
        }
        Map<String, Object> newRow = new HashMap<>();
        newRow.put("name", "All");
        newRow.put(VALUE, all);
        newRow.put(COLOR, Color.black);
        newRow.put("htmlColor", "black");
        newRow.put("isAll", true);
        result.add(newRow);
        return result;
    }

    private PieChart summaryDonut(List<Map<String, Object>> summaryByStatus) {
        // Draws a 300×300 donut with percentage labels and no legend or title.
        PieChart result = new PieChartBuilder().width(300).height(300).build();
        PieStyler styler = result.getStyler();
        styler.setDefaultSeriesRenderStyle(PieSeries.PieSeriesRenderStyle.Donut).
                setAnnotationType(PieStyler.AnnotationType.Percentage).setChartTitleVisible(false).
                setChartPadding(0).setPlotBorderVisible(false).setChartBackgroundColor(Color.WHITE).
                setLegendVisible(false);
        styler.setDonutThickness(.65);
        List<Color> colors = new ArrayList<>();
        // The "All" row is skipped so the total is not drawn as a slice. Colors are added in the
        // same order as the series, so each slice gets its status color.
        summaryByStatus.forEach(row -> {
            if (!row.containsKey("isAll")) {
                result.addSeries((String) row.get("name"), (long) row.get(VALUE));
                colors.add((Color) row.get(COLOR));
            }
        });
        styler.setSeriesColors(colors.toArray(new Color[0]));
        return result;
    }

    /**
     * Renders the donut to a temporary PNG, reads its bytes back, then deletes the file.
     */
    private byte[] summaryDonutImage(List<Map<String, Object>> summaryByStatus) throws IOException {
        PieChart chart = summaryDonut(summaryByStatus);
        File donutFile = File.createTempFile("donut_", ".png");
        BitmapEncoder.saveBitmap(chart, donutFile.getAbsolutePath(), BitmapEncoder.BitmapFormat.PNG);
        byte[] result = FileUtils.readFileToByteArray(donutFile);
        donutFile.delete();
        return result;
    }

    /**
     * Groups the view's filtered tests by one key and pivots by success. Each row gets "key" (with
     * "N/A" for a null group) and a failure rate in percent, and rows are sorted from highest to
     * lowest rate. Unlike the status summary, the status filter item is kept, with its text
     * converted to a code.
     */
    private List<Map<String, Object>> getGroupByKey(TestView testView, String groupByKey) {
        GroupedTestsRequest request = new GroupedTestsRequest();
        List<DataRequest.FilterItem> filter = testView.getFilter().stream().
                map(f -> new DataRequest.FilterItem(f.getFieldOrKey(), f.getOperator(), f.getValue())).
                collect(Collectors.toList());
        request.setFilter(filter);
        request.setGroupBy(Collections.singletonList(groupByKey));
        request.setPivotBy(Collections.singletonList("success"));
        checkStatusCodeInFilter(request.getFilter());
        DataResponse response = testService.groupedTests(request);
        @SuppressWarnings("unchecked") List<Map<String, Object>> result = (List<Map<String, Object>>) response.getData();
        result.forEach(row -> {
            String key = (String) row.remove(groupByKey);
            key = key == null ? "N/A" : key;
            Long unsuccessCount = (Long) row.get("unsuccessCount");
            Long count = (Long) row.get("_count_");
            double failureRate = 0;
            // A rate is computed only when both counts exist and the total is positive, otherwise
            // it stays 0. For example, 3 unsuccessful out of 12 gives 3/12*100 = 25.0.
            if (unsuccessCount != null && count != null && count > 0) {
                failureRate = (double) unsuccessCount / count * 100;
            }
            row.put("key", key);
            row.put(FAILURE_RATE, failureRate);
        });
        // Comparing value2 to value1 puts the highest failure rate first.
        result.sort((row1, row2) -> {
            Double value1 = (Double) row1.get(FAILURE_RATE);
            Double value2 = (Double) row2.get(FAILURE_RATE);
            return value2.compareTo(value1);
        });
        return result;
    }

    @Override
    public File summaryAsHtml(TestView testView) throws Exception {
        List<Map<String, Object>> summaryByStatus = getSummaryByStatus(testView);
        List<Map<String, Object>> groupByKey1 = getGroupByKey(testView, testView.getGroupByKey1());
        List<Map<String, Object>> groupByKey2 = getGroupByKey(testView, testView.getGroupByKey2());
        byte[] donutImage = summaryDonutImage(summaryByStatus);
        Map<String, Object> model = new HashMap<>();
        model.put("testView", testView);
        model.put("donutImage", Base64.getEncoder().encodeToString(donutImage));
        model.put("summaryByStatus", summaryByStatus);
        model.put("groupByKey1", groupByKey1);
        model.put("groupByKey2", groupByKey2);
        model.put("user", userService.getCurrentUserName());
        Template template = freemarkerHolder.getTemplate("testView-summary.ftl");
        File result = File.createTempFile("summary_", ".html");
        try (Writer writer = new FileWriter(result)) {
            template.process(model, writer);
        }
        return result;
    }

    @Override
    public File summaryAsPdf(TestView testView) throws Exception {
        File htmlFile = summaryAsHtml(testView);
        // The intermediate HTML file is deleted once the PDF has been rendered. The returned PDF
        // is a temporary file left to the caller.
        File result = File.createTempFile("summary_", ".pdf");
        PDFRenderer.renderToPDF(htmlFile, result.getAbsolutePath());
        htmlFile.delete();
        return result;
    }

    @Override
    public void createDefaultTestView(Project project) {
        // Creates the default view only for a project with no views at all. It is shown in the
        // dashboard and ordered by date, newest first.
        if (testViewRepository.countByProject(project) <= 0 && !testViewRepository.findByProjectAndName(project, DEFAULT).isPresent()) {
            TestView testView = new TestView();
            testView.setProject(project);
            testView.setName(DEFAULT);
            testView.setByKey("date");
            testView.setByKeyDesc(true);
            testView.setGroupByKey1("device.os");
            testView.setGroupByKey2("device.version");
            testView.setKeys(Arrays.asList("device.os", "device.version"));
            testView.setShowInDashboard(true);
            testViewRepository.save(testView);
        }
    }
}
