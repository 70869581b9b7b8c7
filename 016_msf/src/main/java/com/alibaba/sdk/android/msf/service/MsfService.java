/*
 * Bound service with no work of its own. onBind always hands back the same LocalBinder, whose
 * getService returns this service instance so in-process clients can call it directly.
 */
package com.alibaba.sdk.android.msf.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class MsfService extends Service {

	protected static final String TAG = "MsfService";

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		public MsfService getService() {
			return MsfService.this;
		}
	}
}
