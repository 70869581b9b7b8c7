/*
 * Defines the read-only view a caller gets of one upload: bytes sent as current out of total, the
 * caller's tag, the source file, and the server's result once the upload has produced one.
 */
package com.alibaba.sdk.android.media.upload;

import java.io.File;

/**
 * 任务
 */
public interface UploadTask {

    //上传到服务器  后 生成的结果
    class Result{
        public final String url;
        public final String dir;
        public final String name;
        public final String returnBody;
        public final String customBody;
        public Result(String url, String dir, String name, String returnBody,String customBody) {
            this.url = url;
            this.dir = dir;
            this.name = name;
            this.returnBody = returnBody;
            this.customBody = customBody;
        }
    }

    //上传进度
    long getCurrent();

    //上传总量大小
    long getTotal();

    String getTag();

    File getFile();

    Result getResult();

}
