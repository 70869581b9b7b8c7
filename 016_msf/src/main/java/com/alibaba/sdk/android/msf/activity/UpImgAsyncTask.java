/*
 * Uploads images in the background. Each Uri is compressed through BitmapUtil.compIns,
 * Base64-encoded and sent with VerifyModel.uploadPic. The ResultSdk of the last upload is sent to
 * the caller's Handler under the given message code, and the task itself returns null.
 */
package com.alibaba.sdk.android.msf.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.alibaba.sdk.android.msf.common.util.BitmapUtil;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.model.VerifyModel;

import java.util.ArrayList;
import java.util.List;

public class UpImgAsyncTask extends AsyncTask<Uri, Uri, String>{
	private String TAG=HeartBeatAsyncTask.class.getName();
	private BaseActivity activity;
	private Handler handler;
	private int message;
	public UpImgAsyncTask(BaseActivity activity,Handler handler,int message) {
		this.handler=handler;
		this.message=message;
		this.activity=activity;
	}
	@Override
	protected String doInBackground(Uri... uri) {
		List<String> imglist=new ArrayList<String>();
		ResultSdk<String> rs=null;
		// With no Uris nothing is uploaded and the message carries a null obj.
		if(uri!=null&&uri.length>0){
			for(int i=0;i<uri.length;i++){
				byte[] imageBytes=BitmapUtil.compIns(activity, uri[i]);
				rs=VerifyModel.getInstance().uploadPic(Base64.encodeToString(imageBytes, Base64.DEFAULT));
				// Every upload's object is collected here, but the message carries only the last
				// ResultSdk.
				imglist.add(rs.getObject());
				System.gc();
			}
		}
		// The message is sent from the background thread, and the Handler delivers it on its own
		// looper thread.
		Message msg=new Message();
		msg.what=message;
		msg.obj=rs;
		handler.sendMessage(msg);
		return null;
	}
}
