/*
 * Stand-in for the location SDK's fix (com.amap.api.location): a fix that Android's
 * LocationManager gave, with the city Android's Geocoder finds for it (null when none).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final String city;

    public AMapLocation(Location fix, String city) {
        super(fix);
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    /** 0: a fix; the stand-in reports fixes only. */
    public int getErrorCode() {
        return 0;
    }

    public String getErrorInfo() {
        return "success";
    }
}
