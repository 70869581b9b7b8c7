/*
 * Holds the settings a caller supplies for one upload: the business code that is signed into the
 * upload token, the http/https choice read by each segment task, and two further caller fields.
 */
package com.alibaba.sdk.android.upload;

import android.text.TextUtils;

public class UploadFileContext {
    private String bizCode;
    //当前文件的所有者
    private String ownerNick;
    private String privateData;
    /**
     * Defaults to HTTPS; SegmentUploadTask copies this value in setFileContext.
     */
    private boolean useHttps = true;

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getOwnerNick() {
        return ownerNick;
    }

    public void setOwnerNick(String ownerNick) {
        this.ownerNick = ownerNick;
    }

    public String getPrivateData() {
        return privateData;
    }

    public void setPrivateData(String privateData) {
        this.privateData = privateData;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public void setUseHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }

    /**
     * Valid only with a non-empty bizCode; upload() rejects any other context with
     * check_param_error.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(this.bizCode)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UploadFileContext{");
        sb.append("bizCode='").append(bizCode).append('\'');
        sb.append(", ownerNick='").append(ownerNick).append('\'');
        sb.append(", privateData='").append(privateData).append('\'');
        sb.append(", useHttps=").append(useHttps);
        sb.append('}');
        return sb.toString();
    }
}
