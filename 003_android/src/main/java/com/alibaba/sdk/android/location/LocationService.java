package com.alibaba.sdk.android.location;

import android.location.Location;

/**
 * 定位服务，用于获取地理位置信息
 */
public interface LocationService {

    /**
     * 请求一次定位更新，失败时退回到最后已知的location.
     *
     * @return {Location} 当前的location
     *
     */
    public Location getCurrentLocation();

    /**
     * 获取最后的location
     * @return {Location}
     */

    public Location getLastKnownLocation();

}
