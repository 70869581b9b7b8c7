package com.taobao.sport.activity.editor.filter.opengl;

import android.opengl.GLES20;
import android.util.Log;

public class OpenGLUtils {

    /** Logs every pending GL error after op; it never throws. */
    public static void checkGlError(String tag, String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(tag, op + ": glError " + error);
        }
    }
}
