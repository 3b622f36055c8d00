/*
 * JPA entity for one row of the test_data_items table, with an index on project_id and test_id
 * that serves lookups by project and test. The database assigns the id on insert. The prePersist
 * hook stamps createdDt on first save unless the caller already set it. toString prints every
 * field by reflection.
 */
package com.torlelin.manager.entities.server;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * One item a client reported for a test. data holds the item's values as JSON text, and
 * attachmentId the file that came with it, if any. createdDt is in epoch milliseconds.
 */
@Entity
@Table(name = "test_data_items", indexes =
        @Index(name = "test_data_items_project_test", columnList = "project_id, test_id"))
public class TestDataItem {

    /**
     * Filled by the database's identity column, so it stays null until the insert is flushed, and
     * with no setter only the persistence provider writes it.
     */
    @Id
    @Column(name = "test_data_item_id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "project_id")
    private Long projectId;

    @Column(name = "test_id")
    private Long testId;

    @Column(name = "channel")
    private String channel;

    @Column(name = "entity_id")
    private String entityId;

    /**
     * Kept apart from createdDt, and nothing here sets or checks it.
     */
    @Column(name = "original_timestamp")
    private Long originalTimestamp;

    /**
     * The text column type lets long JSON go beyond a default varchar length.
     */
    @Column(name = "data", columnDefinition = "text")
    private String data;

    @Column(name = "attachment_id")
    private Long attachmentId;

    @Column(name = "created_dt")
    private Long createdDt;

    public Long getId() {
        return id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getTestId() {
        return testId;
    }

    public void setTestId(Long testId) {
        this.testId = testId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getOriginalTimestamp() {
        return originalTimestamp;
    }

    public void setOriginalTimestamp(Long originalTimestamp) {
        this.originalTimestamp = originalTimestamp;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(Long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Long getCreatedDt() {
        return createdDt;
    }

    public void setCreatedDt(Long createdDt) {
        this.createdDt = createdDt;
    }

    /**
     * Runs once, before the first insert. A value already set is kept: after setCreatedDt(1000L)
     * the row stores 1000, and only a null is replaced with the current time in milliseconds.
     */
    @PrePersist
    public void prePersist() {
        if (createdDt == null) {
            createdDt = System.currentTimeMillis();
        }
    }

    @Override
    public String toString() {
        // Reflection reads every field, including the whole data text, so the output can be long.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
