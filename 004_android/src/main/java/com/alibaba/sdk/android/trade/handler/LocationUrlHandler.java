/*
 * Intercepts page loads whose URL starts with TradeConfig.currentMapListUrl and reloads them in
 * the same WebView. When a location service is configured and returns a current fix, it first
 * appends the latitude and longitude as lat and lng query parameters.
 */
package com.alibaba.sdk.android.trade.handler;

import android.location.Location;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.sdk.android.trade.impl.TradeConfig;
import com.alibaba.sdk.android.webview.handler.AbstractOverrideUrlHandler;

public final class LocationUrlHandler extends AbstractOverrideUrlHandler {
    @Override
    public final boolean isURLSupported(String url) {
        return url != null && url.startsWith(TradeConfig.currentMapListUrl);
    }

    @Override
    public final boolean handleWithoutException(WebView webView, String url) {
        Location location;
        // Without a location service or a fix, the URL is loaded unchanged, and true is returned
        // either way to mark the load handled.
        if (TradeConfig.locationService != null && (location = TradeConfig.locationService.getCurrentLocation()) != null) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            builder.appendQueryParameter("lng", String.valueOf(location.getLongitude()));
            url = builder.toString();
        }
        webView.loadUrl(url);
        return true;
    }
}
