/*
 * Binds one patch's name, version and MD5 to a download, so that each progress, error and finish
 * callback reaches the shared patch manager with those values attached. The download URL that the
 * callbacks receive is never passed on.
 */
package com.alibaba.sdk.android.hotpatch;

import com.alibaba.sdk.android.hotpatch.impl.HotPatchManagerImpl;
import com.taobao.update.DownloadListener;

/** Hands one patch's download events on to the manager. */
public class HotPatchDownloadListener implements DownloadListener {

    private final String name;
    private final String version;
    private final String md5;

    public HotPatchDownloadListener(String name, String version, String md5) {
        this.name = name;
        this.version = version;
        this.md5 = md5;
    }

    @Override
    public void onDownloadProgress(int progress) {
        HotPatchManagerImpl.INSTANCE.onDownloadProgress(name, version, progress);
    }

    @Override
    public void onDownloadError(String url, int errorCode, String msg) {
        HotPatchManagerImpl.INSTANCE.onDownloadError(name, version, errorCode, msg);
    }

    @Override
    public void onDownloadFinish(String url, String filePath) {
        // The argument order differs from the other two calls: name, then the downloaded file's
        // path, then version and the MD5 given at construction.
        HotPatchManagerImpl.INSTANCE.onDownloadFinsh(name, filePath, version, md5);
    }
}
