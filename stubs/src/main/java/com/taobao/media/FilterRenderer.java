/*
 * Stand-in for the GL filter renderer behind FilterSurfaceView: it draws a frame through the
 * chosen filter's colour matrix on the CPU instead of a shader. The filters are indexed as the
 * filter screen lists them: original, yazhi, richu, jiaopian, huaijiu, youmei, xuanli, lomo.
 */
package com.taobao.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class FilterRenderer {

    public static Bitmap render(Bitmap frame, int filter) {
        ColorMatrix matrix = new ColorMatrix();
        switch (filter) {
            case 1: // yazhi: muted
                matrix.setSaturation(0.6f);
                break;
            case 2: // richu: warm
                matrix.setScale(1.2f, 1.05f, 0.85f, 1f);
                break;
            case 3: // jiaopian: faded film
                matrix.setSaturation(0.8f);
                matrix.postConcat(new ColorMatrix(new float[]{0.9f, 0, 0, 0, 20, 0, 0.9f, 0, 0, 20, 0, 0, 0.9f, 0, 30, 0, 0, 0, 1, 0}));
                break;
            case 4: // huaijiu: sepia
                matrix.setSaturation(0f);
                matrix.postConcat(new ColorMatrix(new float[]{1.07f, 0, 0, 0, 0, 0, 0.74f, 0, 0, 0, 0, 0, 0.43f, 0, 0, 0, 0, 0, 1, 0}));
                break;
            case 5: // youmei: bright
                matrix.set(new float[]{1.1f, 0, 0, 0, 15, 0, 1.1f, 0, 0, 15, 0, 0, 1.1f, 0, 15, 0, 0, 0, 1, 0});
                break;
            case 6: // xuanli: vivid
                matrix.setSaturation(1.6f);
                break;
            case 7: // lomo: contrast
                matrix.set(new float[]{1.4f, 0, 0, 0, -50, 0, 1.4f, 0, 0, -50, 0, 0, 1.3f, 0, -40, 0, 0, 0, 1, 0});
                break;
            default:
                return frame;
        }
        Bitmap out = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(frame, 0, 0, paint);
        return out;
    }
}
