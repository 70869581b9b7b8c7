/*
 * Shared constants for the media SDK: size units, status words, HTTP header names, error messages
 * and codes, and image-processing enums. Everything is static and final; the nested classes only
 * group values, and each ImageLoader enum wraps one value that callers read back through a getter.
 */
package com.alibaba.sdk.android.media.core;

import com.alibaba.sdk.android.media.utils.FileTypeEnum;

public final class Constants {

    public static final int KB = 1024;
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int MB = KB * KB;

    /**
     * Plain status words; each is a lowercase word, and FAIL reads "failed" rather than "fail".
     */
    public static final class Info {
        public static final String SUCCESS = "success";
        public static final String FAIL = "failed";
        public static final String CANCEL = "cancel";
        public static final String PAUSE = "pause";
    }

    /**
     * HTTP header names, plus the generic binary MIME type as a default Content-Type value.
     */
    public static final class HTTP {
        public static final String TARGET_HOST = "Host";
        public static final String USER_AGENT = "User-Agent";
        public static final String CONN_DIRECTIVE = "Connection";
        public static final String CONN_KEEP_ALIVE = "Keep-Alive";
        public static final String CONTENT_LEN = "Content-Length";
        public static final String CONTENT_TYPE = "Content-Type";

        public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    }

    /**
     * Human-readable error texts. Some start with a leading space and others do not, so any code
     * that compares or concatenates them must keep that spacing as it is.
     */
    public static final class Error {
        public static final String NETWORK = " network is not connected";
        public static final String UNKNOWN = " unknown error";
        public static final String INIT_CONTEXT_WITH_NULL = " context can not be initialized with null";
        public static final String INIT_APPKEY_GET_NULL = " get null appKey in security guard.";
        public static final String INIT_TOKEN_WITH_NULL = " tokenGenerator can not be initialized with null";

        public static final String BLANK_URI = "uri is blank";

        public static final String SERVER_TOKEN = "InvalidToken";
        public static final String SERVER_SID = "InvalidSid";

        /* upload error message */
        public static final String LISTENER = "listener == null";
        public static final String NOT_INIT = "upload must be init with UploadEngine before using";
        public static final String NOT_TASK = " upload task cannot be found";
        public static final String FILE_BLANK = "file is not exists or is not file or is empty";
        public static final String OPTIONS_BLOCKSIZE = " options blockSize cannot be <= 100 ";
        public static final String NAMESPACE_EMPTY = " namespace cannot be empty";
        public static final String RESUME_FAIL = " resumed upload fail";
        public static final String RECOVERY_FAIL = "recovery upload failed";

        public static final String DATA_EMPTY = "data cannot be empty";
        public static final String TOKEN_EMPTY = " generateToken cannot be empty";

    }

    /**
     * Numeric error codes. CONTEXT_NULL, APPKEY_NULL and INIT_FAILED are the codes InitMediaTask
     * reports through InitMediaCallback.onFailure. A SecException reports its own code instead.
     */
    public static final class ErrorCode {
        public static final int RESUME_FAIL = 10110;
        public static final int CANCEL_TASK = 20499;

        public static final int CONTEXT_NULL = 10201;
        public static final int APPKEY_NULL = 10202;
        public static final int INIT_FAILED = 10203;
    }

    public static final class ImageLoader {
        /**
         * Maps each output format to its FileTypeEnum, which getFileTypeEnum returns.
         */
        public enum ImageFormat {
            PNG(FileTypeEnum.TYPE_PNG), WEBP(FileTypeEnum.TYPE_WEBP), BMP(FileTypeEnum.TYPE_BMP), JPG(FileTypeEnum.TYPE_JPG);

            private FileTypeEnum typeEnum;

            ImageFormat(FileTypeEnum type) {
                typeEnum = type;
            }
            public FileTypeEnum getFileTypeEnum() {
                return typeEnum;
            }
        }

        /**
         * this is font type
         */
        public enum FontType {
            /**
             * Each constant carries a font name string that getFormat returns; for example,
             * MICROHEI yields "wqy-microhei".
             */
            ZHENHEI("wqy-zenhei"), MICROHEI("wqy-microhei"), SHUSONG("fangzhengshusong"),
            KAITI("fangzhengkaiti"), HEITI("fangzhengheiti"), FANGSONG("fangzhengfangsong"), DROIDSANSFALLBACK("droidsansfallback");
            private String format;
            FontType(String format){
                this.format = format;
            }

            public String getFormat() {
                return format;
            }
        }

        /**
         * The values number a 3x3 grid row by row from the top left: the top row is 1 to 3, the
         * middle row 4 to 6 and the bottom row 7 to 9, so RIGHT_CENTER is 6. The constants are
         * declared column by column, so ordinal() does not match getFormat().
         */
        public enum WatermarkPosition {
            LEFT_TOP(1), LEFT_CENTER(4), LEFT_BOTTOM(7),
            CENTER_TOP(2), CENTER_CENTER(5), CENTER_BOTTOM(8),
            RIGHT_TOP(3), RIGHT_CENTER(6), RIGHT_BOTTOM(9);
            private int format;
            WatermarkPosition(int format) {
                this.format = format;
            }

            public int getFormat() {
                return format;
            }
        }
    }

}
