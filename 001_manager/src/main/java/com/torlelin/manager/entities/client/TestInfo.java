/*
 * A read-only view of a test that is sent to clients. The constructor sets the main fields and key
 * values. failedCount, report and testAttachments are only set afterwards through their setters,
 * so they stay null or false until the code that builds the view fills them in.
 */
package com.torlelin.manager.entities.client;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A test as the client sees it: its fields, its key values, whether it has a report, and its
 * attachments.
 */
public class TestInfo {

    private Long id;
    private String name;
    private Date startTime;
    private Long duration;
    private String status;
    /**
     * success is a Boolean wrapper, as is minMergedSuccess, so either may be null as well as true
     * or false.
     */
    private Boolean success;
    private Long count;
    /**
     * Key names map to their values as strings.
     */
    private Map<String, String> keyValues;
    private Boolean minMergedSuccess;
    /**
     * null until setFailedCount is called; it is not derived from count or success here.
     */
    private Long failedCount;
    /**
     * A primitive, so it reads false unless setReport(true) is called.
     */
    private boolean report;
    /**
     * null, not an empty list, until setTestAttachments is called.
     */
    private List<AttachmentInfo> testAttachments;

    /**
     * The arguments follow the field order from id to minMergedSuccess. Two Boolean and two Long
     * parameters sit close together, so callers must keep them in this order.
     */
    public TestInfo(Long id, String name, Date startTime, Long duration, String status, Boolean success, Long count,
                    Map<String, String> keyValues, Boolean minMergedSuccess) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.duration = duration;
        this.status = status;
        this.success = success;
        this.count = count;
        this.keyValues = keyValues;
        this.minMergedSuccess = minMergedSuccess;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Long getDuration() {
        return duration;
    }

    public String getStatus() {
        return status;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Long getCount() {
        return count;
    }

    public Map<String, String> getKeyValues() {
        return keyValues;
    }

    public Boolean getMinMergedSuccess() {
        return minMergedSuccess;
    }

    public Long getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(Long failedCount) {
        this.failedCount = failedCount;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public List<AttachmentInfo> getTestAttachments() {
        return testAttachments;
    }

    public void setTestAttachments(List<AttachmentInfo> testAttachments) {
        this.testAttachments = testAttachments;
    }
}
