package com.melrivex.common.basic.http.mime;

import java.io.InputStream;

/**
 * A stream posted as a file part, with the file name the server is told.
 */
public class InputStreamContent {
    /**
     * The stream is held as given and never read or closed here; the caller owns it.
     */
    private InputStream stream;
    private String fileName;

    public InputStreamContent(InputStream stream, String fileName) {
        this.stream = stream;
        this.fileName = fileName;
    }

    public InputStream getStream() {
        return stream;
    }

    public String getFileName() {
        return fileName;
    }
}
