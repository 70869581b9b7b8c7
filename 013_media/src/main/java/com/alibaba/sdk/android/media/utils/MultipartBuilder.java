/*
 * Appends each part's header and content to one in-memory buffer. build copies that buffer, adds
 * the closing boundary, and wraps the result in a ByteArrayEntity tagged with a listener and a
 * part number.
 */
package com.alibaba.sdk.android.media.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Builds a multipart/form-data body in memory, parts in the order they are added; build gives it
 * as an entity whose Content-Type carries the boundary.
 */
public final class MultipartBuilder {

    private static final String CRLF = "\r\n";
    /**
     * Each builder gets its own random boundary, which makes it unlikely to appear inside file
     * bytes; head and build must both use this same value.
     */
    private final String boundary = "----MediaSDK" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartBuilder addPart(String name, String value) throws IOException {
        head(name, null, null);
        write(value);
        write(CRLF);
        return this;
    }

    public MultipartBuilder addPart(String name, File file) throws IOException {
        // The stream opened here is closed by the part method below, even if reading fails.
        return addPart(name, file.getName(), new FileInputStream(file), null);
    }

    /** A file part; the stream is read to its end and closed. */
    public MultipartBuilder addPart(String name, String fileName, InputStream in, String contentType) throws IOException {
        head(name, fileName, contentType == null ? "application/octet-stream" : contentType);
        try {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time; the file's bytes go in unchanged and never pass through
            // UTF-8.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        write(CRLF);
        return this;
    }

    private void head(String name, String fileName, String contentType) throws IOException {
        // Each part starts with the boundary line, then Content-Disposition with the optional
        // filename, then the optional Content-Type, then an empty line before the content; text
        // parts have no Content-Type.
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"") + CRLF
                + (contentType == null ? "" : "Content-Type: " + contentType + CRLF) + CRLF);
    }

    private void write(String text) throws IOException {
        body.write(text.getBytes("UTF-8"));
    }

    public ByteArrayEntity build(ProgressListener listener) throws IOException {
        return build(listener, -1);
    }

    /** partNumber: -1 a whole upload, 0 the first block (blockInit), n block n (blockUpload). */
    public ByteArrayEntity build(ProgressListener listener, int partNumber) throws IOException {
        // Sized for the body plus the closing boundary; build leaves the builder's buffer
        // untouched, so it can be called again.
        ByteArrayOutputStream whole = new ByteArrayOutputStream(body.size() + boundary.length() + 8);
        body.writeTo(whole);
        whole.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        ByteArrayEntity entity = new ByteArrayEntity(whole.toByteArray(), listener, partNumber);
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        return entity;
    }
}
