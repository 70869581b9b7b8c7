package com.alibaba.sdk.android.media.imageloader;

/**
 * The image server's XML error body (Code, Message, RequestId, HostId, Key), as
 * OssErrorXmlParse reads it; toString is the text the load listener gets.
 */
public class OssError {

    private String code;
    private String message;
    private String requestId;
    private String hostId;
    private String key;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "OssError{code=" + code + ", message=" + message + ", requestId=" + requestId + ", hostId=" + hostId
                + ", key=" + key + "}";
    }
}
