/*
 * Supplies the current location's values by key to the SDK's expression resolver.
 */
package com.alibaba.sdk.android.location.impl;

import android.location.Location;

import com.alibaba.sdk.android.el.ELResolverProvider;

/** Resolves "latitude", "longitude", "accuracy" and "altitude" from the current fix; null without one. */
public final class LocationValueResolver implements ELResolverProvider {

    public static final LocationValueResolver INSTANCE = new LocationValueResolver();

    @Override
    public Object getValue(String key) {
        // The fix is read again for each key, so two keys asked in turn may come from different
        // fixes.
        Location location = DefaultLocationService.INSTANCE.getCurrentLocation();
        if (location == null) {
            return null;
        }
        if ("latitude".equals(key)) {
            return location.getLatitude();
        } else if ("longitude".equals(key)) {
            return location.getLongitude();
        } else if ("accuracy".equals(key)) {
            // Accuracy is a float and comes back boxed as Float; the other three keys give a
            // Double.
            return location.getAccuracy();
        } else if ("altitude".equals(key)) {
            return location.getAltitude();
        }
        // Any other key gives null.
        return null;
    }
}
