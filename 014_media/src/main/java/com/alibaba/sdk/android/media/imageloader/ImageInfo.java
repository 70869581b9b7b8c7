/*
 * Wraps one HTTP response for a fetched image and exposes it three ways: the raw body bytes, a
 * Bitmap decoded from them within configured maximum dimensions, and user metadata taken from
 * response headers. The metadata map is built lazily on the first call that finds headers and is
 * then kept in the instance.
 */
package com.alibaba.sdk.android.media.imageloader;

import android.graphics.Bitmap;

import com.alibaba.sdk.android.media.Config;
import com.alibaba.sdk.android.media.utils.BitmapUtils;
import com.alibaba.sdk.android.media.utils.MediaLog;
import com.alibaba.sdk.android.media.utils.NetworkResponse;
import com.alibaba.sdk.android.media.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public  class ImageInfo {
    private static final String TAG = "ImageInfo";
    private static final String OSS_META = "x-oss-meta";
    private final NetworkResponse response;
    private Map<String, String> metas;

    public ImageInfo(NetworkResponse response) {
        super();
        this.response = response;
    }

    /**
     * 获取二进制图片数据
     */
    public byte[] getData() {
        return response.data;
    }

    /**
     * 获取图片
     */
    public Bitmap getBitmap() {
        // Decoding happens again on every call, since the Bitmap is not kept; a null result is
        // logged and still returned to the caller.
        Bitmap bitmap = BitmapUtils.createBitmap(response.data, Config.IMAGELOADER_MAX_WIDTH, Config.IMAGELOADER_MAX_HEIGHT);
		if (bitmap== null) {
			MediaLog.e(TAG, "getBitmap  ERROR   bitmap== null");
		}
        return bitmap;
    }

    /**
     * 获取图片的用户元数据，从http响应header中得到
     *
     * @return 键值对map
     */
    public Map<String, String> getMetaMap() {
        // Returns null when the response has no headers; once the map is built, later calls return
        // that same map.
        if (metas == null && response.headers != null && !response.headers.isEmpty()) {
            metas = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                String key = entry.getKey();
                // The prefix and one separator character are cut off, so header
                // "x-oss-meta-author" is stored under "author"; headers without the prefix are
                // ignored.
                if (!StringUtils.isBlank(key) && key.startsWith(OSS_META)) {
                    // skip the prefix and the following separator
                    metas.put(key.substring(OSS_META.length() + 1), entry.getValue());
                }
            }
        }
        return this.metas;
    }

}
