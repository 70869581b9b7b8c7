/*
 * Implements the face-verification service. showMsf and both sign methods check their inputs, then
 * pack them as extras into an Intent that opens VerifyBySdkActivity. The callback, the TopService
 * and the list of open verification screens are static, shared by every instance and read through
 * static methods. So registerCallback and the newest constructor call replace the values seen
 * everywhere. Screens join the list through addActivity and leave it through removeActivity or
 * closeMsf.
 */
package com.alibaba.sdk.android.msf.plugin.impl;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.msf.activity.VerifyBySdkActivity;
import com.alibaba.sdk.android.msf.plugin.MsfCallback;
import com.alibaba.sdk.android.msf.plugin.MsfParam;
import com.alibaba.sdk.android.msf.plugin.MsfService;
import com.alibaba.sdk.android.top.TopService;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸验证服务实现类
 */
public class MsfServiceImpl implements MsfService {
	/**
	 * Only one callback is held at a time.
	 */
	private static MsfCallback callback;
	private static TopService topService;
	public MsfServiceImpl(TopService topService) {
		MsfServiceImpl.topService = topService;
	}

	/**
	 * 启动人脸识别
	 */
	@Override
	public void showMsf(Activity activity, MsfParam param, FailureCallback failCallback) {

		String userName = param.getUserName();
		String telephone = param.getTelephone();
		String userCompany = param.getUserCompany();
		String system = param.getSystem();
		//用户名，联系电话，系统名称不能为空
		if (isBlank(telephone) || isBlank(userName) || isBlank(system)) {
			failCallback.onFailure(0, "用户名或者联系电话不能为空");
			return;
		}

		// Each image is optional, since null passes. One oversized image is enough to stop the
		// launch.
		if (isSizeTooLarge(param.getImg1())
				|| isSizeTooLarge(param.getImg2())
				|| isSizeTooLarge(param.getImg3())
				|| isSizeTooLarge(param.getImg4())) {
			failCallback.onFailure(0, "图片的尺寸太大");
			return;
		}

		Intent intent = new Intent(activity, VerifyBySdkActivity.class);
		intent.putExtra("userName", userName);
		intent.putExtra("telephone", telephone);
		intent.putExtra("companyName", userCompany);
		intent.putExtra("system", system);
		intent.putExtra("img1", param.getImg1());
		intent.putExtra("img2", param.getImg2());
		intent.putExtra("img3", param.getImg3());
		intent.putExtra("img4", param.getImg4());
		intent.putExtra("useSystemCamera", param.isUseSystemCamera());
		activity.startActivity(intent);
	}

	/**
	 * Uses integer division by 1024, so the cut-off is 101 whole KiB. For example, 103423 bytes
	 * gives 100 and passes, while 103424 bytes gives 101 and is rejected.
	 */
	private boolean isSizeTooLarge(byte[] img) {
		if (img == null) {
			return false;
		}
		if (img.length / 1024 > 100) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True for null, empty or all-whitespace text as judged by Character.isWhitespace: " \t" is
	 * blank, " a" is not.
	 */
	private boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验界面
	 */
	private static List<Activity> activies = new ArrayList<Activity>();

	/**
	 * Adding a third screen empties the list, the new one included. So at most two screens are
	 * tracked, and closeMsf finishes only those.
	 */
	public static void addActivity(Activity activity) {
		activies.add(activity);
		//超过2个时清空
		if (activies.size() > 2) {
			activies.clear();
		}
	}

	public static void removeActivity(Activity activity) {
		activies.remove(activity);
	}

	/**
	 * 结束当前的人脸识别流程
	 */
	@Override
	public void closeMsf() {
		// Exceptions from finish are swallowed so that one failing screen does not stop the rest.
		// The list is cleared afterwards either way.
		for (int i = 0; i < activies.size(); i++) {
			try {
				activies.get(i).finish();
			} catch (Exception e) {
				// ignore
			}
		}
		activies.clear();
	}

	/**
	 * 注册回调
	 */
	@Override
	public void registerCallback(MsfCallback callback) {
		MsfServiceImpl.callback = callback;
	}

	/**
	 * Static accessor, so code without the service instance can reach the callback. It returns
	 * null until registerCallback runs.
	 */
	public static MsfCallback getCallback(){
		return MsfServiceImpl.callback;
	}

	/**
	 * Returns the TopService passed to the latest constructor call, or null before any call.
	 */
	public static TopService getTopService() {
		return MsfServiceImpl.topService;
	}

	@Override
	public void sign(Activity activity, String outerId, String orderIds,
			String tpid, int serviceType) throws IllegalArgumentException {
		// The checks run in the order activity, outerId, orderIds. The first failure throws before
		// any Intent is built.
		if(null == activity){
			throw new IllegalArgumentException("Parameters of illegal ：activity");
		}

		if(null == outerId || "".equals(outerId)){
			throw new IllegalArgumentException("Parameters of illegal ：outerId");
		}

		if(null == orderIds || "".equals(orderIds)){
			throw new IllegalArgumentException("Parameters of illegal ：orderIds");
		}

		// tpid may be null and serviceType is passed as given.
		Intent intent = new Intent(activity, VerifyBySdkActivity.class);
		intent.putExtra("outerId", outerId);
		intent.putExtra("orderIds", orderIds);
		intent.putExtra("tpid", tpid);
		intent.putExtra("serviceType", serviceType);
		activity.startActivity(intent);
	}

	@Override
	public void sign(Activity activity, String outerId, String orderIds,
			String tpid, int serviceType, int requestCode) {
		if(null == activity){
			throw new IllegalArgumentException("Parameters of illegal ：activity");
		}
		if(null == outerId || "".equals(outerId)){
			throw new IllegalArgumentException("Parameters of illegal ：outerId");
		}
		if(null == orderIds || "".equals(orderIds)){
			throw new IllegalArgumentException("Parameters of illegal ：orderIds");
		}

		Intent intent = new Intent(activity, VerifyBySdkActivity.class);
		intent.putExtra("outerId", outerId);
		intent.putExtra("orderIds", orderIds);
		intent.putExtra("tpid", tpid);
		intent.putExtra("serviceType", serviceType);
		// Unlike the other overload, this one also passes the caller's Class as "tagclass" and
		// starts for a result. The result therefore returns to the caller's onActivityResult under
		// requestCode.
		intent.putExtra("tagclass", activity.getClass());
		activity.startActivityForResult(intent, requestCode);
	}

}
