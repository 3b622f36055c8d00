/*
 * Holds one item a client posts: a channel, an entity id, an original timestamp, a free-form data
 * map, and fileName, which ties the item to an uploaded file. Jackson fills it and skips unknown
 * fields. isDeviceLog flags the "DEVICE_LOG" channel, and toString prints every field by
 * reflection.
 */
package com.torlelin.manager.entities.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A test data item as a client sends it. fileName names the uploaded file that goes with it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestDataItemDto {

    /**
     * Compared with channel as an exact, case-sensitive match.
     */
    private static final String DEVICE_LOG = "DEVICE_LOG";

    private String channel;
    private String entityId;
    private Long originalTimestamp;
    /**
     * Values keep whatever types Jackson gives the JSON: strings, numbers, booleans, nested maps
     * or lists.
     */
    private Map<String, Object> data;
    private String fileName;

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

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @JsonIgnore
    public boolean isDeviceLog() {
        return DEVICE_LOG.equals(channel);
    }

    @Override
    public String toString() {
        // The default style prints the class name and every field, including the whole data map.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
