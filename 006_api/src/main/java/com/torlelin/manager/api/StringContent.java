/*
 * Wraps a string as a Content payload encoded in UTF-8.
 */
package com.torlelin.manager.api;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StringContent implements Content {
    private final byte[] content;
    public StringContent(String content) {
        // Encoding once here makes the length the UTF-8 byte count, e.g. é gives 2 rather than 1;
        // a null string throws NullPointerException.
        this.content = content.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }

    @Override
    public long getContentLength() {
        return content.length;
    }
}
