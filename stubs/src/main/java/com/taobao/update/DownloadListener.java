/* Stand-in for the vendor update SDK's downloader: what it tells its listener. */
package com.taobao.update;

public interface DownloadListener {

    void onDownloadProgress(int progress);

    void onDownloadError(String url, int errorCode, String msg);

    void onDownloadFinish(String url, String filePath);
}
