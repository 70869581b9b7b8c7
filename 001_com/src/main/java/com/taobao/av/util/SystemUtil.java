package com.taobao.av.util;

import android.app.Application;

public class SystemUtil {

    public static Application sApplication;
}
