/*
 * Maps each kind of uploaded file to the HTTP content type sent with it. Several kinds share one
 * type: text/plain for the log and text kinds, application/zip for zip and crashlog.
 */
package com.torlelin.manager.api;

public enum ManagerFileType {
    zip("application/zip"),
    dump_xml("text/xml"),
    log("text/plain"),
    log_json("text/plain"),
    text("text/plain"),
    stacktrace("text/plain"),
    pdf("application/octet-stream"),
    crashlog("application/zip"),
    har("application/json"),
    video("application/octet-stream");

    private String contentType = null;

    ManagerFileType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
