/*
 * Streams a file from disk as a Content payload.
 */
package com.torlelin.manager.api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

class FileContent implements Content {
    final File file;
    public FileContent(File file) {
        this.file = file;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Reads the file when writing, so its current contents are sent; a missing file makes
        // Files.copy throw IOException.
        Files.copy(file.toPath(), out);
    }

    @Override
    public long getContentLength() {
        // File.length gives 0 for a missing file instead of throwing.
        return file.length();
    }
}
