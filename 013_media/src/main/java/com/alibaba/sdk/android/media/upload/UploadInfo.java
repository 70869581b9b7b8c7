/*
 * Mutable record of one upload: its source (a file or a byte array, picked by type), options,
 * state, server ids, token, blocks and progress. Size and MD5 are computed on first read and
 * cached in their fields. Per-block progress is written into the shared Block array by index.
 */
package com.alibaba.sdk.android.media.upload;

import com.alibaba.sdk.android.media.utils.Md5Utils;

import java.io.File;

public class UploadInfo {

    File file;
    UploadOptions uploadOptions;
    Upload.UploadImpl.UploadState state;
    long total;
    long current;
    String md5;
    byte[] data;
    String dataName;
    String namespace;
    Block[] blocks;
    String uploadId;
    String uploadTaskId;
    boolean isRetry = true;

    String token;


    String uploadUniqueId;

    /**
     * One-shot retry grant: the first call returns true and clears the flag, and later calls
     * return false. It is synchronized so only one concurrent caller gets true.
     */
    public synchronized boolean isRetry() {
        if (isRetry) {
            isRetry = false;
            return true;
        } else {
            return false;
        }
    }

    public UploadTask.Result getResult() {
        return result;
    }

    public void setResult(UploadTask.Result result) {
        this.result = result;
    }

    UploadTask.Result result;

    int type = TYPE_FILE;
    static final int TYPE_FILE = 0;
    static final int TYPE_BTYES = 1;

    public String getUploadUniqueId() {
        return uploadUniqueId;
    }

    public void setUploadUniqueId(String uploadUniqueId) {
        this.uploadUniqueId = uploadUniqueId;
    }



    /**
     * Zero means unknown: the size is then read from the file, or else from the data, and cached.
     * For example, a 2048-byte file gives 2048. An empty source stays 0 and is read again on each
     * call.
     */
    public long getTotal() {
        if (total == 0) {
            if (null != file) {
                total = file.length();
            } else if (data != null) {
                total = data.length;
            }
        }
        return total;
    }



    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadTaskId() {
        return uploadTaskId;
    }

    public void setUploadTaskId(String uploadTaskId) {
        this.uploadTaskId = uploadTaskId;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    /**
     * Hashes the file on the first call only and caches the result.
     */
    public String getMd5() {
        if (md5 == null) {
            md5 = Md5Utils.getMD5(file);
        }
        return md5;
    }


    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }


    public Upload.UploadImpl.UploadState getState() {
        return state;
    }

    public void setState(Upload.UploadImpl.UploadState state) {
        this.state = state;
    }


    public UploadOptions getUploadOptions() {
        return uploadOptions;
    }

    public void setUploadOptions(UploadOptions uploadOptions) {
        this.uploadOptions = uploadOptions;
    }

    /**
     * True only when there are two or more blocks.
     */
    public boolean isBlockUpload(){
        return null != blocks && blocks.length >1;
    }

    /**
     * Indexes past the end are ignored, and blocks must be non-null.
     */
    public void setUploadProgress(int index,long value){
        if(index < blocks.length){
            blocks[index].sendBytes = value;
        }
    }



}
