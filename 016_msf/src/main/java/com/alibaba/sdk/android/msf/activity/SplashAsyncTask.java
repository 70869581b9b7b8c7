/*
 * Runs a startup check in the background. It reads the stored user DTO to decide whether login is
 * needed, then sends a heartbeat that can set the token, save skills, update msfrate or force
 * login. Only when no login is needed does it send a sign-in request and build the message from
 * the reply. The resulting SignDO is posted to the caller's Handler under the given message code
 * from onPostExecute.
 */
package com.alibaba.sdk.android.msf.activity;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.db.PreHandler;
import com.alibaba.sdk.android.msf.dto.HeartBeatRequestDTO;
import com.alibaba.sdk.android.msf.dto.HeartBeatResponseDTO;
import com.alibaba.sdk.android.msf.dto.IdentifyCodeReqDTO;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.dto.SignDO;
import com.alibaba.sdk.android.msf.net.model.HeartBeatModel;
import com.alibaba.sdk.android.msf.net.model.VerifyModel;
import com.amap.api.location.AMapLocation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashAsyncTask extends AsyncTask<String, Void, SignDO>{
	private String TAG=SplashAsyncTask.class.getName();
	private BaseActivity activity;
	private Handler handler;
	/**
	 * The "what" code used for the message that carries the SignDO.
	 */
	private int message;
	public SplashAsyncTask(BaseActivity activity,Handler handler,int message) {
		this.handler=handler;
		this.message=message;
		this.activity=activity;
	}
	protected void onPreExecute() {
	}
	@Override
	protected SignDO doInBackground(String... params) {
		SignDO signdo=new SignDO();
		MsfUserDTO mdto = PreHandler.getUserDTO(activity);
        boolean needlogin=false;
		// Login is needed when there is no stored DTO or it lacks its required parameters.
		if(mdto==null||!mdto.containMustPrarm()){
			needlogin=true;
		}
		signdo.setNeedlogin(needlogin);
		// Any heartbeat failure is logged, and needlogin then keeps the value taken from the
		// stored DTO.
		try {
			HeartBeatRequestDTO req=new HeartBeatRequestDTO();
			req.setMobile(GlobalUserInfo.mobile);
			req.setMobileCardId(GlobalUserInfo.imsi);
			req.setDeviceId(GlobalUserInfo.imei);
			req.setType(2);
			ResultSdk<HeartBeatResponseDTO> rs = HeartBeatModel.getInstance().hearBeat(req);
			HeartBeatResponseDTO rsp = rs.getObject();
			if(null!=rsp){
				// Each field from the heartbeat is applied only when it is non-empty. The token
				// goes to PrivateGlobal and skills are saved through PreHandler.
				if(null!=rsp.getToken()&&!"".equals(rsp.getToken())){
					PrivateGlobal.token = rsp.getToken();
				}
				if(null!=rsp.getSkill()&&!"".equals(rsp.getSkill())){
					PreHandler.saveSkill(rsp.getSkill(), activity);
				}
				// msfrate is updated only when the heartbeat call itself reported success.
				if(null!=rsp.getMsfRate()&&!"".equals(rsp.getMsfRate())&&rs.isSuccess()){
					mdto.setMsfrate(rsp.getMsfRate());
				}
				// A reset state of 1 forces login even when the stored DTO is complete.
				if(1==rsp.getResetState()){
					needlogin=true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		signdo.setNeedlogin(needlogin);
		signdo.setMdto(mdto);
		// These defaults, sign failed with a login-required message, stay in place unless the sign
		// branch below overwrites them.
		signdo.setSignstate(false);
		signdo.setSignerrormsg("需要先登陆！");
		if(!signdo.isNeedlogin()){
			try {
				IdentifyCodeReqDTO req=new IdentifyCodeReqDTO();
				req.setDeviceId(GlobalUserInfo.getImei(activity));
				req.setIsSign(true);
				req.setMobileCardId(GlobalUserInfo.getImsi(activity));
                AMapLocation alo = PrivateGlobal.getAlocation();
                // Latitude and longitude are sent as strings, and only when a location is known.
                if(null!=alo){
                    req.setLat(alo.getLatitude()+"");
                    req.setLon(alo.getLongitude()+"");
                }
				req.setTpId(PrivateGlobal.getTpId(activity));
				req.setOrderIds(PrivateGlobal.getOrderIds(activity));
				req.setOuterId(PrivateGlobal.getOuterId(activity));
				req.setMobile(mdto.getMobile());
				req.setServiceType(PrivateGlobal.getServiceType(activity));
				ResultSdk<String> signrs=VerifyModel.getInstance().sign(req);
				signdo.setSignstate(signrs.isSuccess());
				if(signrs.isSuccess()){
					String signResult=signrs.getObject();
					// The reply is "time,code". For example, "5000,xyz" gives code "xyz" and a
					// message time 5000 ms after the epoch.
					String[] signParts=signResult.split(",");
					if(signParts.length>1){
						signdo.setCodefromMobile(signParts[1]);
					}
					// The message first uses the current time and is then replaced with the server
					// time. An empty or non-numeric first part makes Long.valueOf throw, which is
					// logged, leaving the current-time message and signstate true.
					DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					Date dt = new Date();
					signdo.setSignerrormsg(sdf.format(dt)+" 签到成功！");
					if(signParts.length>0){
						dt = new Date(Long.valueOf(signParts[0]));
						signdo.setSignerrormsg(sdf.format(dt)+" 签到成功！");
					}
				}else{
					signdo.setSignerrormsg("签到失败，如继续服务我们根据服务完成时间来判断您上门是否及时。");
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
		return signdo;
	}
	@Override
	protected void onPostExecute(SignDO result) {
		super.onPostExecute(result);
		Message msg=new Message();
		msg.what=message;
		msg.obj=result;
		handler.sendMessage(msg);
	}
	
}
