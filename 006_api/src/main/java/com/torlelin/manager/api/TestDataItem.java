/*
 * Holds one test data entry: its channel, entity id, optional original timestamp, data map and
 * optional attachment file. The constructors set every field; only the attachment can change
 * later. Its setter returns the item for chaining, and the misspelled deprecated aliases delegate
 * to the correctly spelled methods.
 */
package com.torlelin.manager.api;

import java.io.File;
import java.util.Map;

public class TestDataItem {
    private TestDataChannel channel;
    private String entityId;
    /**
     * Boxed so an item can carry no timestamp.
     */
    private Long originalTimestamp;
    private Map<String, Object> data;
    private File attachment;

    public TestDataItem(TestDataChannel channel, String entityId, Long originalTimestamp, Map<String, Object> data, File attachment) {
        this.channel = channel;
        this.entityId = entityId;
        this.originalTimestamp = originalTimestamp;
        this.data = data;
        this.attachment = attachment;
    }

    /**
     * Builds an item with no attachment.
     */
    public TestDataItem(TestDataChannel channel, String entityId, Long originalTimestamp, Map<String, Object> data) {
        this(channel, entityId, originalTimestamp, data, null);
    }

    public TestDataChannel getChannel() {
        return channel;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getOriginalTimestamp() {
        return originalTimestamp;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * @deprecated Typo
     * @see TestDataItem#getAttachment()
     */
    @Deprecated
    public File getAttachement() {
        return getAttachment();
    }

    /**
     * @deprecated Typo
     * @see TestDataItem#setAttachment(File)
     */
    @Deprecated
    public TestDataItem setAttachement(File attachment) {
        return setAttachment(attachment);
    }

    public File getAttachment() {
        return attachment;
    }

    /**
     * Returns this so calls can be chained, for example new TestDataItem(channel, id, ts,
     * data).setAttachment(file).
     */
    public TestDataItem setAttachment(File attachment) {
        this.attachment = attachment;
        return this;
    }

    @Override
    public String toString() {
        // Prints the channel by its enum name, quotes the channel and entity id, and prints the
        // other fields through string conversion.
        return "TestDataItem{" +
                "channel='" + channel.name() + '\'' +
                ", entityId='" + entityId + '\'' +
                ", originalTimestamp=" + originalTimestamp +
                ", data=" + data +
                ", attachment=" + attachment +
                '}';
    }
}
