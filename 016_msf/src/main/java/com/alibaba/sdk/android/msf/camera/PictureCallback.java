/*
 * Passes the picture bytes from the camera to a Handler as a Message whose what is the code given
 * to setHandler and whose obj is the byte array.
 */
package com.alibaba.sdk.android.msf.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * 处理拍照完成后的回传数据的类
 */
public class PictureCallback implements android.hardware.Camera.PictureCallback {

    private Handler pictureHandler;
    private int pictureMessage;

    public void setHandler(Handler pictureHandler, int pictureMessage) {
        this.pictureHandler = pictureHandler;
        this.pictureMessage = pictureMessage;
    }

    public void onPictureTaken(byte[] data, Camera camera) {
        if (pictureHandler != null) {
            Message message = new Message();
            message.what = pictureMessage;
            message.obj = data;
            pictureHandler.sendMessage(message);
            // Clearing the handler delivers only the first picture after each setHandler call;
            // later captures are dropped until it is set again.
            pictureHandler = null;
        }
    }
}
