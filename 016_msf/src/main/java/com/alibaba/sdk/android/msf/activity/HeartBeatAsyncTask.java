/*
 * Sends one heartbeat on the background thread. The request is built from GlobalUserInfo's mobile
 * number, card id and device id plus the type given to the constructor. A non-empty token in the
 * reply replaces PrivateGlobal.token. Whether the call succeeds or throws, the finally block posts
 * message to handler after waittime. A handler that starts a new task on that message therefore
 * gets a repeating heartbeat.
 */
package com.alibaba.sdk.android.msf.activity;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.dto.HeartBeatRequestDTO;
import com.alibaba.sdk.android.msf.dto.HeartBeatResponseDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.model.HeartBeatModel;

public class HeartBeatAsyncTask extends AsyncTask<String, Void, Void> {

	private String TAG = HeartBeatAsyncTask.class.getName();

	private Handler handler;
	private int message;
	private BaseActivity activity;
	private int type;
	/**
	 * Delay in milliseconds before the follow-up message, since it is passed to
	 * sendEmptyMessageDelayed.
	 */
	private long waittime;

	public HeartBeatAsyncTask(BaseActivity activity, Handler handler, int message, int heartType, long waittime) {
		this.handler = handler;
		this.message = message;
		this.activity = activity;
		this.type = heartType;
		this.waittime = waittime;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			HeartBeatRequestDTO req = new HeartBeatRequestDTO();
			req.setMobile(GlobalUserInfo.mobile);
			req.setMobileCardId(GlobalUserInfo.imsi);
			req.setDeviceId(GlobalUserInfo.imei);
			req.setType(type);
			ResultSdk<HeartBeatResponseDTO> rs = HeartBeatModel.getInstance().hearBeat(req);
			HeartBeatResponseDTO rsp = rs.getObject();
			// A missing reply, a null token or an empty token leaves the previously stored token
			// in place.
			if (null != rsp && null != rsp.getToken() && !"".equals(rsp.getToken())) {
				PrivateGlobal.token = rsp.getToken();
			}
		} catch (Exception e) {
			Log.e(TAG,"",e);
		} finally {
			handler.sendEmptyMessageDelayed(message, waittime);
		}
		return null;
	}

}
