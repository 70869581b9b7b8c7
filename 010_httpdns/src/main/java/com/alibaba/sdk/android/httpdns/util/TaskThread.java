/*
 * Runnable run by the task pool: the start-timestamp type calibrates time, the HTTP-test and file
 * read/write types do nothing, and any other type sends a request of that type.
 */
package com.alibaba.sdk.android.httpdns.util;

import com.alibaba.sdk.android.httpdns.config.ThreadType;

public class TaskThread implements Runnable{
    ThreadType type;
    public TaskThread(ThreadType type){
        this.type = type;
    }

    @Override
    public void run() {
        if(type == ThreadType.TIMESTMPONSTART){
            HttpDnsTools.calibrationTimestampOnStart();
        }else if(type == ThreadType.SYSTEMHTTPTEST||type == ThreadType.HTTPDNSFILE_READ
                || type == ThreadType.HTTPDNSFILE_WRITE){
            return;
        }else {
            HttpDnsTools.sendRequest(type);
        }
    }

}
