package com.torlelin.manager.entities.client;

/**
 * An attachment of a test as the client sees it: path is the link that serves the file.
 */
public class AttachmentInfo {

    private Long id;
    private String path;
    private String filenameToOpen;
    private String type;
    private Long size;

    public AttachmentInfo(Long id, String path, String filenameToOpen, String type, Long size) {
        this.id = id;
        this.path = path;
        this.filenameToOpen = filenameToOpen;
        this.type = type;
        this.size = size;
    }

    public Long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getFilenameToOpen() {
        return filenameToOpen;
    }

    public String getType() {
        return type;
    }

    public Long getSize() {
        return size;
    }
}
