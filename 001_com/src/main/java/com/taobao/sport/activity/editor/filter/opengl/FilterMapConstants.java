package com.taobao.sport.activity.editor.filter.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Native-order float buffers for the filter's full-screen quad and its black and white matrix. */
public class FilterMapConstants {

    /** Two triangles as a strip over the whole viewport. */
    public static final FloatBuffer imageVertices = buffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});

    /** Texture coordinates of the quad, upside down, since a bitmap's first row is its top. */
    public static final FloatBuffer rotationTextureCoordinates = buffer(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});

    /** Column-major; the luma weights in each colour column, so every channel gets the pixel's grey. */
    public static final FloatBuffer wbMatrix = buffer(new float[]{
            0.299f, 0.587f, 0.114f, 0f,
            0.299f, 0.587f, 0.114f, 0f,
            0.299f, 0.587f, 0.114f, 0f,
            0f, 0f, 0f, 1f});

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
