/* Stand-in for the host app's helper: the TTID (channel id), here "<appKey>@taorecorder_android_<version>". */
package com.taobao.tao.util;

import com.alibaba.sdk.android.AlibabaSDK;

public class TaoHelper {

    public static String getTTID() {
        return AlibabaSDK.getAppContext().getAppKey() + "@taorecorder_android_" + AlibabaSDK.getVersion();
    }
}
