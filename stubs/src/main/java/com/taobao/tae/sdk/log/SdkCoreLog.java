/* Stand-in for the vendor SDK core's debug log: lines go to android.util.Log. */
package com.taobao.tae.sdk.log;

import android.util.Log;

public class SdkCoreLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
