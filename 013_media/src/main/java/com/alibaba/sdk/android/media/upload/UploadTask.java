/*
 * Declares the contract for an upload task (its file, two long counters, a tag and a Result) and
 * defines Result as a holder of upload outcome fields. All Result fields are final except fileId,
 * which the thirteen-argument constructor sets and which callers may assign later. The
 * six-argument constructor fills only url, dir, name, the two bodies and message, and defaults the
 * rest.
 */
package com.alibaba.sdk.android.media.upload;

import java.io.File;

public interface UploadTask {

    public File getFile();

    public long getTotal();

    public long getCurrent();

    public Result getResult();

    public String getTag();


    class Result {

        public final String url;

        public final String dir;

        public final String name;

        public final String requestId;

        public final String uri;

        public final String mimeType;

        public final boolean isImage;

        public final long fileModified;

        public final int fileSize;

        public final String returnBody;

        public final String customBody;

        public final String message;

        /**
         * The only non-final field; the twelve- and six-argument constructors leave it null.
         */
        public String fileId;

        public Result(String url, String dir, String name, String requestId,
                      String uri, String mimeType, boolean isImage,
                      long fileModified, int fileSize,
                      String returnBody, String customBody, String message) {
            this.url = url;
            this.dir = dir;
            this.name = name;
            this.requestId = requestId;
            this.uri = uri;
            this.mimeType = mimeType;
            this.isImage = isImage;
            this.fileModified = fileModified;
            this.fileSize = fileSize;
            this.returnBody = returnBody;
            this.customBody = customBody;

            this.message = message;
        }

        public Result(String url, String dir, String name, String requestId,
                      String uri, String mimeType, boolean isImage,
                      long fileModified, int fileSize, String fileId,
                      String returnBody, String customBody, String message) {
            // Delegates the shared fields to the twelve-argument constructor so each final field
            // is assigned exactly once, then adds fileId.
            this(url, dir, name, requestId, uri, mimeType, isImage, fileModified, fileSize, returnBody, customBody,
                    message);
            this.fileId = fileId;
        }

        public Result(String url, String dir, String name, String returnBody, String customBody, String message) {
            this.url = url;
            this.dir = dir;
            this.name = name;

            // Java requires every final field to be assigned, so fields this constructor does not
            // receive get fixed defaults: null strings, false and zero sizes.
            requestId = null;
            uri = null;
            mimeType = null;
            isImage = false;
            fileModified = 0;
            fileSize = 0;
            this.returnBody = returnBody;
            this.customBody = customBody;
            this.message = message;
        }
    }


}
