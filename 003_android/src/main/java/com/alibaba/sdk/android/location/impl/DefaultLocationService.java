/*
 * Singleton LocationService that looks up two LocationServiceProvider instances from
 * SystemContext.registry on every call: the one keyed by location_provider=amap is the main source
 * and the one keyed by location_provider=native is the backup. Each method asks the main provider
 * first. It turns to the backup only when the result is still null, whether the main provider is
 * not registered, returned null or threw. No provider is cached here.
 */
package com.alibaba.sdk.android.location.impl;

import android.location.Location;

import com.alibaba.sdk.android.location.LocationService;
import com.alibaba.sdk.android.location.LocationServiceProvider;
import com.alibaba.sdk.android.system.SystemContext;

import java.util.Collections;
import java.util.Map;

/**
 * 定位服务的包装类，提供默认服务提供商获取地理位置
 */
public final class DefaultLocationService implements LocationService {

    /**
     * 单例实现
     */
    public static final LocationService INSTANCE = new DefaultLocationService();

    /**
     * 高德地图定位服务提供商配置
     */
    private static final Map<String, String> amapProviderParams = Collections.singletonMap("location_provider", "amap");

    /**
     * 原生服务提供商配置
     */
    private static final Map<String, String> nativeProviderParams = Collections.singletonMap("location_provider", "native");

    /**
     * 请求一次定位更新后获取的Location对象
     *
     * @return 经纬度实体对象
     */
    @Override
    public Location getCurrentLocation() {
        // The main provider is tried for a fresh fix, then for its cached fix. For example, if
        // requestSingleLocationUpdate returns null and getLastKnownLocation returns a fix, that
        // fix is returned and the backup is never looked up.
        LocationServiceProvider mainProvider = SystemContext.registry.getService(LocationServiceProvider.class, amapProviderParams);
        Location location = null;
        try {
            // Any exception from the main provider is ignored, which leaves location null so the
            // backup path below still runs.
            if (mainProvider != null) { // 优先使用高德进行定位
                location = mainProvider.requestSingleLocationUpdate();
                if (location == null) {
                    location = mainProvider.getLastKnownLocation();
                }
            }
        } catch (Exception e) {
        }
        // Reached with null when the main provider is absent, threw, or returned nothing from both
        // calls. The backup gets the same fresh-then-cached sequence, and null is returned if it
        // also fails.
        if (location == null) { // 若高德失败了，就用原生的进行定位
            LocationServiceProvider backupProvider = SystemContext.registry.getService(LocationServiceProvider.class, nativeProviderParams);
            if (backupProvider != null) {
                try {
                    location = backupProvider.requestSingleLocationUpdate();
                    if (location == null) {
                        location = backupProvider.getLastKnownLocation();
                    }
                } catch (Exception e) {
                }
            }
        }
        return location;
    }

    /**
     * 获取本地保存的Location对象
     *
     * @return 经纬度实体
     */
    @Override
    public Location getLastKnownLocation() {
        // Only cached fixes are read here and no update is requested. The same main-then-backup
        // order applies.
        LocationServiceProvider mainProvider = SystemContext.registry.getService(LocationServiceProvider.class, amapProviderParams);
        Location location = null;
        try {
            if (mainProvider != null) {
                location = mainProvider.getLastKnownLocation();
            }
        } catch (Exception e) {
        }
        if (location == null) { // 若高德失败了，就用原生的进行定位
            LocationServiceProvider backupProvider = SystemContext.registry.getService(LocationServiceProvider.class, nativeProviderParams);
            if (backupProvider == null) {
                return location;
            }
            try {
                location = backupProvider.getLastKnownLocation();
            } catch (Exception e) {
            }
        }
        return location;
    }

}
