/*
 * Adapts a Content to the Apache HttpClient multipart body type, so a payload can be attached as a
 * named file part whose bytes and length come straight from the wrapped Content.
 */
package com.torlelin.manager.api;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.AbstractContentBody;

class ContentAsContentBody extends AbstractContentBody {
    private final String name;
    private final Content content;

    ContentAsContentBody(String name, Content content, ContentType contentType) {
        super(contentType);
        this.name = name;
        this.content = content;
    }

    public String getFilename() { return name; }

    public void writeTo(OutputStream out) throws IOException {
        content.writeTo(out);
    }
    
    /**
     * Declared as the part's transfer encoding; binary means the bytes are written unencoded.
     */
    public String getTransferEncoding() { return "binary"; }
    public long getContentLength() { return content.getContentLength(); }
}
