/*
 * Catches WebView navigations to the sign-fail page and acts on its "code" query parameter: 1
 * starts a SidExpireTask for the view, 2 reloads the page. The work runs synchronously inside an
 * AbsRunnable, and the inherited handle logs any thrown error and returns false.
 */
package com.alibaba.sdk.android.webview.handler;

import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.sdk.android.session.task.SidExpireTask;
import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.util.TaeSdkLog;

public class SessionExceptionUrlHandler extends AbstractOverrideUrlHandler {

    private static final String logTag = SessionExceptionUrlHandler.class.getSimpleName();

    private static String signFailUrl = "http://login.m.taobao.com/sdk/signfail.htm";

    @Override
    public boolean isURLSupported(String url) {
        // Prefix match, so the URL still matches when query parameters follow; null never matches.
        return url != null && url.startsWith(signFailUrl);
    }

    @Override
    public boolean handleWithoutException(final WebView view, final String url) {
        if (TaeSdkLog.isLogEnabled()) {
            TaeSdkLog.d(logTag, "session exception url: " + url);
        }

        AbsRunnable absRunnable = new AbsRunnable() {

            @Override
            public final void runWithoutException() {
                String codeString = Uri.parse(url).getQueryParameter("code");
                // A missing or non-numeric code makes parseInt throw.
                int code = Integer.parseInt(codeString);

                // code 为 1 时执行会话任务，为 2 时重新加载页面
                switch (code) {
                    case 1:
                        new SidExpireTask(view).execute();
                        break;
                    case 2:
                        view.reload();
                        break;
                }
            }

        };

        absRunnable.run();
        // Reports the URL as handled even when the code matched neither case.
        return true;
    }
}
