/*
 * Stand-in for the vendor update SDK's downloader. It fetches the URL on a thread of its own into
 * the folder given, under the URL's file name, telling its listener the progress in percent and
 * then where the file is, or an error (HTTP status, or -1) when the fetch fails or the size is
 * not the one expected. Hosts that the settings map ("host.<name>") are reached at their stand-in.
 */
package com.taobao.update;

import android.content.Context;

import com.alibaba.sdk.android.util.HttpDNSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class DefaultDownloader {

    private final Context context;
    private DownloadListener listener;

    public DefaultDownloader(Context context) {
        this.context = context;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void download(final String url, final String dir, final int size) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, dir, size);
            }
        }, "DefaultDownloader").start();
    }

    private void fetch(String url, String dir, int size) {
        File file = new File(dir, url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*", ""));
        try {
            HttpURLConnection connection = HttpDNSUtils.getHttpURLConnection(url, context);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                listener.onDownloadError(url, status, "HTTP " + status);
                return;
            }
            long total = size > 0 ? size : connection.getContentLength();
            long read = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    if (total > 0) {
                        listener.onDownloadProgress((int) Math.min(100, read * 100 / total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (size > 0 && read != size) {
                file.delete();
                listener.onDownloadError(url, -1, "size " + read + " is not " + size);
                return;
            }
            listener.onDownloadFinish(url, file.getAbsolutePath());
        } catch (Exception e) {
            file.delete();
            listener.onDownloadError(url, -1, e.toString());
        }
    }
}
