/*
 * Abstraction for a payload that streams itself and reports its byte length.
 */
package com.torlelin.manager.api;

import java.io.IOException;
import java.io.OutputStream;

public interface Content {
    void writeTo(OutputStream out) throws IOException;
    long getContentLength();
}
