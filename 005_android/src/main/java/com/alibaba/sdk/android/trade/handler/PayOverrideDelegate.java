/*
 * Picks one of two pay URL handlers when it is constructed and forwards every URL check and
 * handling call to it. The supported URL prefixes come from plugin configuration or from a
 * built-in list. The PayTask-based handler is tried first when that class can be loaded. Otherwise
 * the Paypro handler is tried when an activity in this app answers its pay action. Both handlers
 * are built by reflection, and any failure just leaves the delegate null, in which case
 * isURLSupported and handle return false.
 */
package com.alibaba.sdk.android.trade.handler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.alibaba.sdk.android.Environment;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;

import java.lang.reflect.Constructor;

public class PayOverrideDelegate implements OverrideURLHandler {

    private static final String tag = PayOverrideDelegate.class.getSimpleName();

    /**
     * Set only in the constructor; it stays null when neither handler could be built.
     */
    private OverrideURLHandler delegate;

    public PayOverrideDelegate(Context context, Environment environment, PluginConfigurations configurations) {
        String[] supportedUrls;
        // The key is per environment, built from the enum name plus a fixed suffix. The configured
        // value is a comma-separated list of URL prefixes, so "a,b" gives two prefixes.
        String payOverrideURL = configurations.getStringValue(environment.name() + "_PAY_OVERRIDE_URLS_2");
        if (payOverrideURL == null) {
            supportedUrls = new String[]{
                    "maliprod.alipay.com/w/trade_pay.do",
                    "maliprod.alipay.com/batch_payment.do",
                    "mclient.alipay.com/w/trade_pay.do",
                    "mclient.alipay.com/batch_payment.do"};
        } else {
            supportedUrls = payOverrideURL.split("[,]");
        }
        
        // for pay override
        boolean hasAlipay = false;
        try {
            // This is only a probe: loading PayTask shows the pay library is on the classpath.
            // Catching Throwable also covers NoClassDefFoundError and similar errors.
            Class.forName("com.alipay.sdk.app.PayTask");
            hasAlipay = true;
        } catch (Throwable e) {
            AliSDKLogger.i(tag, "No alipay task is detected");
        }

        if (hasAlipay) {
            try {
                // Loading the handler by name means the class that uses PayTask is loaded only
                // after the probe above has succeeded.
                Class alipayOverrideHandlerClass = Class.forName("com.alibaba.sdk.android.trade.handler.PayOverrideHandler");
                Constructor constructor = alipayOverrideHandlerClass.getConstructor(
                        new Class[]{String[].class});

                delegate = OverrideURLHandler.class.cast(constructor.newInstance(
                        new Object[]{supportedUrls}));
                AliSDKLogger.i(tag, "Alipay is chosen for trade pay support");
            } catch (Throwable e) {
                // ignore it
            }

        }

        if (delegate == null) {
            boolean hasAlipayPro = false;

            try {
                Intent intent = new Intent();
                // Limiting the intent to this app's own package means only activities declared by
                // this app are counted.
                intent.setPackage(context.getPackageName());
                intent.setAction("com.alipay.mobilepay.android");

                PackageManager pm = context.getPackageManager();
                if (pm.queryIntentActivities(intent, 0).size() > 0) {
                    hasAlipayPro = true;
                } else {
                    AliSDKLogger.i(tag, "No alipay pro activity is detected");
                }

            } catch (Throwable e) {
                // ignore it
            }

            if (hasAlipayPro) {
                try {
                    Class alipayproOverrideHandlerClass = Class.forName("com.alibaba.sdk.android.trade.handler.PayproOverrideHandler");
                    Constructor constructor = alipayproOverrideHandlerClass.getConstructor(new Class[]{Context.class, String[].class});

                    delegate = OverrideURLHandler.class.cast(constructor.newInstance(new Object[]{context, supportedUrls}));
                    AliSDKLogger.i(tag, "Alipaypro is chosen for trade pay support");
                } catch (Throwable e) {
                    // ignore it
                }

            }
        }

        if (delegate == null) {
            AliSDKLogger.w(tag, "No alipay is chosen for trade pay support");
        }
    }

    @Override
    public boolean isURLSupported(String url) {
        if (delegate != null) {
            return delegate.isURLSupported(url);
        } else {
            return false;
        }
    }

    @Override
    public boolean handle(WebView webView, String url) {
        if (delegate != null) {
            return delegate.handle(webView, url);
        } else {
            return false;
        }
    }
}
