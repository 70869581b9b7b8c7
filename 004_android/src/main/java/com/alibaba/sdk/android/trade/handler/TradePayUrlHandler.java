/*
 * Decides once, at construction, which payment handler will service payment URLs, then forwards
 * every isURLSupported and handle call to it. Four URL prefixes are read from plugin configuration
 * keys prefixed by the environment name, with fixed defaults. If the PayTask class can be loaded,
 * a PayOverrideHandler is created reflectively. Otherwise, or if that fails, a
 * PayproOverrideHandler is created, but only when an activity answers the
 * com.alipay.mobilepay.android action in this package. With neither available, the delegate stays
 * null and every URL is declined.
 */
package com.alibaba.sdk.android.trade.handler;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.sdk.android.Environment;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.util.TaeSdkLog;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;

import java.lang.reflect.Constructor;

public class TradePayUrlHandler implements OverrideURLHandler {
    private static final String TAG = TradePayUrlHandler.class.getSimpleName();
    /**
     * Null when no payment route was found; in that case both methods return false.
     */
    private OverrideURLHandler delegate;

    public TradePayUrlHandler(Context context, Environment environment, PluginConfigurations configurations) {
        String envName = environment.name();
        // Keys take the form <ENV>_PAY_URL, so an environment named X reads X_PAY_URL,
        // X_BATCH_PAY_URL and so on.
        String payUrl = configurations.getStringValue(envName + "_PAY_URL",
                "http://payment.example/w/trade_pay.do");
        String batchPayUrl = configurations.getStringValue(envName + "_BATCH_PAY_URL",
                "http://payment.example/batch_payment.do");
        String tmallPayUrl = configurations.getStringValue(envName + "_TMALL_PAY_URL",
                "http://payment.example/w/trade_pay.do");
        String tmallBatchPayUrl = configurations.getStringValue(envName + "_TMALL_BATCH_PAY_URL",
                "http://payment.example/batch_payment.do");
        String[] payUrls = {payUrl, batchPayUrl, tmallPayUrl, tmallBatchPayUrl};
        boolean alipayTaskFound = false;
        try {
            // This is only a probe for the Alipay SDK's presence; catching Throwable also covers
            // NoClassDefFoundError and similar linkage errors.
            Class.forName("com.alipay.sdk.app.PayTask");
            alipayTaskFound = true;
        } catch (Throwable e) {
            TaeSdkLog.i(TAG, "No alipay task is detected");
        }
        // Prefer the Alipay SDK handler, fall back to the Alipay pro activity
        if (alipayTaskFound) {
            try {
                // The handler is loaded by name, so this class has no compile-time link to it; any
                // reflection failure leaves delegate null and falls through to the pro route.
                Constructor<?> constructor = Class.forName("com.alibaba.sdk.android.trade.handler.PayOverrideHandler")
                        .getConstructor(String[].class);
                this.delegate = OverrideURLHandler.class.cast(constructor.newInstance(new Object[]{payUrls}));
                TaeSdkLog.i(TAG, "Alipay is chosen for trade pay support");
            } catch (Throwable e) {
            }
        }
        if (this.delegate == null) {
            try {
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction("com.alipay.mobilepay.android");
                // The pro handler is only built when the package manager resolves at least one
                // activity for the action.
                if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    Constructor<?> constructor = Class.forName("com.alibaba.sdk.android.trade.handler.PayproOverrideHandler")
                            .getConstructor(Context.class, String[].class);
                    this.delegate = OverrideURLHandler.class.cast(constructor.newInstance(context, payUrls));
                    TaeSdkLog.i(TAG, "Alipaypro is chosen for trade pay support");
                } else {
                    TaeSdkLog.i(TAG, "No alipay pro activity is detected");
                }
            } catch (Throwable e) {
            }
        }
        if (this.delegate == null) {
            TaeSdkLog.w(TAG, "No alipay is chosen for trade pay support");
        }
    }

    @Override
    public boolean isURLSupported(String url) {
        if (this.delegate != null) {
            return this.delegate.isURLSupported(url);
        }
        return false;
    }

    @Override
    public boolean handle(WebView view, String url) {
        if (this.delegate != null) {
            return this.delegate.handle(view, url);
        }
        return false;
    }
}
