/*
 * Holds size units, error message text and the option enums used for image requests. FontType and
 * WatermarkPosition map each constant to the string or number that getFormat returns, and
 * ImageFormat maps each constant to a FileTypeEnum. Nothing here holds state, and every value is
 * fixed when the class loads.
 */
package com.alibaba.sdk.android.media;

import com.alibaba.sdk.android.media.utils.FileTypeEnum;

/**
 * Constants
 * 常量
 */
public final class Constants {


    /**
     * 内存换算标准
     */
    public static final int KB = 1024;
    /**
     * 内存换算标准
     */
    public static final int MB = 1024 * KB;


    /**
     * log error
     * 错误提示语
     */
    public static final class Error {

        // common
        public static final String NETWORK = " network is not connected";
        /**
         * The leading space on several messages is part of the value, so keep it when editing.
         */
        public static final String UNKNOWN = " unknown error";
        public static final String INIT_CONTEXT_WITH_NULL = " context can not be initialized with null";
        public static final String INIT_APPKEY_WITH_NULL = " appkey can not be initialized with null";
        public static final String INIT_TOKEN_WITH_NULL = " tokenGenerator can not be initialized with null";

        // imageloader
        public static final String BLANK_URI = "uri is blank";
        /**
         * These two are bare CamelCase tokens, not sentences like the other messages.
         */
        public static final String SERVER_TOKEN = "InvalidToken";
        public static final String SERVER_SID = "InvalidSid";
        public static final String LISTENER = "listener == null";

        // upload
        public static final String NOT_INIT = "upload must be init with UploadEngine before using";
        public static final String NOT_TASK = " upload task cannot be found";

        // validate
        public static final String FILE_BLANK = "file is not exists or is not file or is empty";
        public static final String OPTIONS_BLOCKSIZE = " options blockSize cannot be <= 0 ";
        public static final String NAMESPACE_EMPTY = " namespace cannot be empty";
        public static final String RESUME_FAIL = " resumed upload fail";
        public static final String RECOVERY_FAIL = "recovery upload failed";
        public static final String DATA_EMPTY = "data cannot be empty";
        public static final String TOKEN_EMPTY = " generateToken cannot be empty";

    }

    /**
     * {@link ImageLoader}
     */
    public static final class ImageLoader {

        /**
         * 图片字体
         */
        public static enum FontType {
            /**
             * The constant names differ from their strings; for example, ZHENHEI carries
             * wqy-zenhei. Code that needs the font string must call getFormat rather than name().
             */
            ZHENHEI("wqy-zenhei"),
            MICROHEI("wqy-microhei"),
            SHUSONG("fangzhengshusong"),
            KAITI("fangzhengkaiti"),
            HEITI("fangzhengheiti"),
            FANGSONG("fangzhengfangsong"),
            DROIDSANSFALLBACK("droidsansfallback");

            private FontType(String format) {
                this.format = format;
            }

            /**
             * Assigned only by the constructor, so each constant's string never changes after
             * class loading.
             */
            private String format;

            public final String getFormat() {
                return format;
            }
        }

        /**
         * 图片水印位置
         */
        public static enum WatermarkPosition {
            /**
             * The numbers lay out a 3x3 grid read row by row from the top left, as row index times
             * three plus column number. So RIGHT_CENTER is 1*3+3 = 6 and LEFT_BOTTOM is 2*3+1 = 7.
             */
            LEFT_TOP(1),
            LEFT_CENTER(4),
            LEFT_BOTTOM(7),

            CENTER_TOP(2),
            CENTER_CENTER(5),
            CENTER_BOTTOM(8),

            RIGHT_TOP(3),
            RIGHT_CENTER(6),
            RIGHT_BOTTOM(9);

            private WatermarkPosition(int format) {
                this.format = format;
            }

            private int format;

            public final int getFormat() {
                return format;
            }
        }


        /**
         * 图片格式
         */
        public static enum ImageFormat {
            /**
             * Each image format is tied to the matching FileTypeEnum constant, which
             * getFileTypeEnum returns.
             */
            PNG(FileTypeEnum.TYPE_PNG),
            WEBP(FileTypeEnum.TYPE_WEBP),
            BMP(FileTypeEnum.TYPE_BMP),
            JPG(FileTypeEnum.TYPE_JPG);

            private FileTypeEnum typeEnum;

            private ImageFormat(FileTypeEnum fileType) {
                this.typeEnum = fileType;
            }

            public final FileTypeEnum getFileTypeEnum() {
                return typeEnum;
            }
        }

    }
}
