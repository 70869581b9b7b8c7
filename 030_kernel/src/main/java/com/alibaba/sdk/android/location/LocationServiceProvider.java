package com.alibaba.sdk.android.location;

import android.location.Location;

/** A source of fixes, registered with "location_provider" ("amap", "native"). */
public interface LocationServiceProvider {

    /** Asks for a fresh fix and returns the newest one known, or null. */
    Location requestSingleLocationUpdate();

    Location getLastKnownLocation();
}
