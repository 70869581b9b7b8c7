/*
 * Stand-in for the location SDK's client (com.amap.api.location): reports the fixes that
 * Android's LocationManager gives. startLocation hands on the newest last known fix at once, then
 * each fix of the enabled GPS and network providers at the option's interval; a once-only option
 * stops after the first fix.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class AMapLocationClient implements LocationListener {

    private static final String TAG = "AMapLocationClient";
    private final Context context;
    private final LocationManager manager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                if (!LocationManager.GPS_PROVIDER.equals(provider) && !LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    continue;
                }
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                manager.requestLocationUpdates(provider, option.getInterval(), 0f, this, Looper.getMainLooper());
            }
            if (newest != null) {
                onLocationChanged(newest);
            }
        } catch (SecurityException e) {
            // Without location permission this stub only logs, and the listener hears nothing; the
            // real client reports the failure to the listener as a location with a nonzero error
            // code.
            Log.w(TAG, "no location permission", e);
        }
    }

    public void stopLocation() {
        manager.removeUpdates(this);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    @Override
    public void onLocationChanged(Location fix) {
        if (option.isOnceLocation()) {
            stopLocation();
        }
        if (listener != null) {
            listener.onLocationChanged(new AMapLocation(fix, city(fix)));
        }
    }

    private String city(Location fix) {
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0).getLocality();
        } catch (Exception e) {
            return null;
        }
    }
}
