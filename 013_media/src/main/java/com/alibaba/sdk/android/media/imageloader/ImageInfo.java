/*
 * Wraps the network response of an image request and offers three views of it: the raw body bytes,
 * a bitmap decoded from those bytes within the configured maximum width and height, and a map of
 * the headers that carry the x-oss-meta prefix. The metadata map is built on the first call and
 * cached. The bitmap is decoded again on every call.
 */
package com.alibaba.sdk.android.media.imageloader;

import android.graphics.Bitmap;

import com.alibaba.sdk.android.media.core.Config;
import com.alibaba.sdk.android.media.utils.BitmapUtils;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImageInfo {
    private static final String TAG = "ImageInfo";

    private static final String OSS_META = "x-oss-meta";

    private final NetworkResponse response;

    /**
     * Filled once by getMetaMap and reused after that; it stays null while the response has no
     * headers.
     */
    private Map<String, String> metas;

    public ImageInfo(NetworkResponse response) {
        this.response = response;
    }

    public byte[] getData() {
        return response.data;
    }

    public Bitmap getBitmap() {
        // A failed decode is only logged, and null is still returned, so callers must check the
        // result.
        Bitmap bitmap = BitmapUtils.createBitmap(response.data, Config.IMAGELOADER_MAX_WIDTH, Config.IMAGELOADER_MAX_HEIGHT);
        if (bitmap == null) {
            MediaLog.e(TAG, "getBitmap  ERROR   bitmap== null");
        }
        return bitmap;
    }

    public Map<String, String> getMetaMap() {
        // Null or empty headers make this return null rather than an empty map. Once the map is
        // built, later changes to the response headers are not reflected.
        if (metas == null && response.headers != null && !response.headers.isEmpty()) {
            metas = new HashMap<String, String>();
            for (Map.Entry<String, String> item : response.headers.entrySet()) {
                String metaKey = item.getKey();
                if (StringUtils.isBlank(metaKey)) continue;
                // Header names match in any letter case, as HTTP has them. The prefix and one
                // separator character are dropped, so "x-oss-meta-author" becomes "author".
                if (metaKey.toLowerCase(Locale.US).startsWith(OSS_META)) {
                    metaKey = metaKey.substring(OSS_META.length() + 1);
                    metas.put(metaKey, item.getValue());
                }
            }
        }
        return metas;
    }


}
