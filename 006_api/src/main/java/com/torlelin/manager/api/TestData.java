/*
 * Collects the data for one multipart request: item maps, file parts, and a text part named items,
 * plus counters the caller updates. The counters are not tied to the builder, because adding a
 * file body changes neither fileCount nor filesSize, so callers must call the increase methods
 * themselves.
 */
package com.torlelin.manager.api;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class TestData {
    final MultipartEntityBuilder entityBuilder;
    final List<Map<String, Object>> itemsToSend;
    int size = 0;
    int fileCount = 0;
    long filesSize = 0;

    /**
     * size is stored as given and is not checked against the number of items added.
     */
    public TestData(int size)  {
        entityBuilder = MultipartEntityBuilder.create();
        itemsToSend = new ArrayList<>();
        this.size = size;
    }

    public void addDataItem(Map<String, Object> item) {
        itemsToSend.add(item);
    }

    public void addFileBinary(File file) {
        // Every file is added as a part with the same name, "files".
        entityBuilder.addBinaryBody("files", file);
    }

    public void increaseFileCount(int count) {
        fileCount += count;
    }

    public  void increaseTotalFilesSize(long size) {
        filesSize += size;
    }

    public void addTextEntity(String itemsToSendString) {
        // The items text is sent with a text/html content type, in UTF-8.
        entityBuilder.addTextBody("items", itemsToSendString, ContentType.TEXT_HTML.withCharset(StandardCharsets.UTF_8));
    }

    public MultipartEntityBuilder getEntityBuilder() { return entityBuilder; }

    public int getFilesCount() { return fileCount; }

    public long getFilesSize() { return filesSize; }

    public List<Map<String, Object>> getItems() { return itemsToSend; }

    public int getSize() { return size; }
}
