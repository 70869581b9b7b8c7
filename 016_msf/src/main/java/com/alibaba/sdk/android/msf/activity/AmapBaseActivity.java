/*
 * Keeps a location fix available to subclasses. onCreate builds a Handler and passes it to
 * AmapLocationHelper, which reports back through it. A LOCATIONONCE message carrying an
 * AMapLocation is stored with PrivateGlobal.setAlocation. Location is restarted on every resume
 * and destroyed before the superclass's onDestroy runs.
 */
package com.alibaba.sdk.android.msf.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.sdk.android.msf.common.location.AmapLocationHelper;
import com.alibaba.sdk.android.msf.common.MsfEvent;
import com.amap.api.location.AMapLocation;

public class AmapBaseActivity extends BaseActivity {

	private Handler amapHandler;
	private AmapLocationHelper amapLocationHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Other message codes, and LOCATIONONCE messages whose payload is not an AMapLocation,
		// fall through and are ignored.
		amapHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MsfEvent.LOCATIONONCE:
					if (msg.obj instanceof AMapLocation) {
						PrivateGlobal.setAlocation((AMapLocation) msg.obj);
					}
					break;
				default:
					break;
				}
			}
		};
		amapLocationHelper = new AmapLocationHelper(this, amapHandler);

	}

	@Override
	protected void onResume() {
		super.onResume();
		amapLocationHelper.restartLocation();
	}

	@Override
	protected void onDestroy() {
		amapLocationHelper.destoryLocation();
		super.onDestroy();
	}

}
