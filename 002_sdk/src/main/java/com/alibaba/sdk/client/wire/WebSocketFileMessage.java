/*
 * Wire message wrapping a File; CommandsSender's file branch performs no write for it.
 */
package com.alibaba.sdk.client.wire;

import java.io.File;

public class WebSocketFileMessage extends WebSocketWireMessage {
    private File mFile;

    public File getFile() {
        return mFile;
    }

    public void setFile(File file) {
        this.mFile = file;
    }
}
