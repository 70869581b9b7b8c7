/*
 * Carries the path and biz code of one queued upload back to the caller of addTask. toString
 * prints all three fields, and any unset field shows as null.
 */
package com.alibaba.sdk.android.tlog.file;

public final class UploadFileInfo {
    private String filePath;
    private String bizCode;
    private String ownerNick;

    public final String getFilePath() {
        return this.filePath;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final void setBizCode(String str) {
        this.bizCode = str;
    }

    @Override
    public final String toString() {
        StringBuilder appendBuilder = new StringBuilder("UploadFileInfo [");
        appendBuilder.append("filePath=").append(this.filePath);
        appendBuilder.append(", bizCode=").append(this.bizCode);
        appendBuilder.append(", ownerNick=").append(this.ownerNick);
        appendBuilder.append("]");
        return appendBuilder.toString();
    }
}
