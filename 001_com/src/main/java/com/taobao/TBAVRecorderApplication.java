/*
 * Application subclass that stores itself in SystemUtil.sApplication and initialises AlibabaSDK at
 * startup.
 */
package com.taobao;

import android.app.Application;

import com.alibaba.sdk.android.AlibabaSDK;
import com.taobao.av.util.SystemUtil;

public class TBAVRecorderApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
		SystemUtil.sApplication = this;
		AlibabaSDK.init(this);
	}
}
