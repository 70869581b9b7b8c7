/*
 * LocationServiceProvider backed by the Android LocationManager, which picks the best enabled
 * provider with a low-power Criteria on every call. requestSingleLocationUpdate registers a
 * listener that stores the next fix in lastLocation and then unregisters itself.
 * getLastKnownLocation returns the system's cached fix and falls back to lastLocation. The
 * constructor issues one request so lastLocation can be filled early.
 */
package com.alibaba.sdk.android.location.impl;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.alibaba.sdk.android.location.LocationServiceProvider;
import com.alibaba.sdk.android.system.SystemContext;
import com.alibaba.sdk.android.trace.AliSDKLogger;

/**
 * 系统定位服务提供商
 * <p/>
 * 提供刷新获取定位最新地理位置信息
 */
public class SystemLocationProvider implements LocationServiceProvider {

    /**
     * 日志打出的Tag
     */
    private static final String TAG = SystemLocationProvider.class.getSimpleName();

    /**
     * 最后一次更新的Location
     */
    private Location lastLocation;

    /**
     * 系统更新定位信息的最小时间间隔（毫秒）
     */
    private long updateIntervalMs = 500;

    /**
     * 系统更新定位信息最小的间隔距离
     */
    private float minDistance = 0;

    /**
     * 尚未收到定位结果的监听器
     */
    private LocationListener pendingListener;

    /**
     * Throwable is caught and logged, so a failure here, such as a SecurityException from
     * LocationManager, does not stop construction.
     */
    public SystemLocationProvider() {
        try {
            requestSingleLocationUpdate();
        } catch (Throwable e) {
            AliSDKLogger.e(TAG, "Fail to request single location update, the error message is "
                    + e.getMessage());
        }
    }

    /**
     * 获取本地保存的地址Location信息
     *
     * @return 地址Location信息
     */
    @Override
    public Location getLastKnownLocation() {
        Context context = SystemContext.registry.getAndroidContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // 筛选条件
        Criteria criteria = new Criteria();
        // 设置低耗电
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        final String provider = locationManager.getBestProvider(criteria /* 包含筛选条件的criteria */, true /* 处于开启状态的provider */);

        // 如果无法获取到最好的provider，则提示失败
        if (provider == null) {
            AliSDKLogger.e(TAG, "Unable to find the best provider, requestSingleLocationUpdate failed");
            return null;
        }
        Location location = locationManager.getLastKnownLocation(provider);
        // When the system has no cached fix, the fix stored by the last listener callback is
        // returned, and that may also be null.
        return location != null ? location : lastLocation;
    }

    /**
     * 从Android系统定位服务刷新获取最新的地址位置
     *
     * @return 最新的定位信息
     */
    @Override
    public Location requestSingleLocationUpdate() {
        Context context = SystemContext.registry.getAndroidContext();
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // 筛选条件
        Criteria criteria = new Criteria();
        // 设置低耗电
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        final String provider = locationManager.getBestProvider(criteria /* 包含筛选条件的criteria */, true /* 处于开启状态的provider */);

        // 如果无法获取到最好的provider，则提示失败
        if (provider == null) {
            AliSDKLogger.e(TAG, "Unable to find the best provider, requestSingleLocationUpdate failed");
            return null;
        }

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Runs on the default looper. Calling removeUpdates on itself makes the listener
                // one-shot.
                lastLocation = location;
                locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // At most one listener is kept pending: the previous registration is removed before the
        // new one is stored, so only the newest request stays active. The block is synchronized so
        // that concurrent calls each see the other's listener.
        synchronized (this) {
            if (pendingListener != null) {
                locationManager.removeUpdates(pendingListener);
            }
            pendingListener = listener;
        }
        locationManager.requestLocationUpdates(provider, updateIntervalMs, minDistance, listener, SystemContext.looperProvider.getDefaultLooper());

        // The fix just requested arrives later on the looper, so this returns the value stored by
        // an earlier request. That value is null until some callback has run.
        return lastLocation;
    }
}
