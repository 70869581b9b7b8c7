package com.alibaba.sdk.android.msf.plugin;

import android.app.Activity;

import com.alibaba.sdk.android.callback.FailureCallback;

/**
 * 这是人脸识别MsfService 服务接口
 */
public interface MsfService {

	/**
	 * 启动人脸识别
	 * @param activity: android手机界面
	 * @param param：人脸识别需要的参数
	 */
	public void showMsf(Activity activity, MsfParam param, FailureCallback failCallback);

	/**
	 * 关闭所有打开人脸识别的界面
	 */
	public void closeMsf();

	/**
	 * 结果回调
	 * @param callback
	 */
	public void registerCallback(MsfCallback callback);

	/**
	 *  @param activity              必填
	 *  @param outerId				 必填，外部id
	 *  @param orderIds				 必填，对应的订单列表
	 *  @param tpid
	 *  @param serviceType
	 */
	public void sign(Activity activity,String outerId,String orderIds,String tpid,int serviceType) throws IllegalArgumentException;

	/**
	 * Same checks as the other sign, but the screen is started for a result, so the caller's
	 * onActivityResult gets requestCode back.
	 */
	public void sign(Activity activity,String outerId,String orderIds,String tpid,int serviceType,int requestCode) throws IllegalArgumentException;

}
