package com.taobao.av.common;

import mtopsdk.mtop.upload.domain.UploadFileInfo;

import org.json.JSONObject;

/**
 * 视频上传后，选择封面，发布到淘秀的能力
 * 
 */
public interface IPublishFeedListener {

	//--------封面上传----------------------
	/**
	 * 封面上传成功
	 * 
	 * @param fileInfo
	 * @param result
	 */
	public void onCoverUploadSuccess(UploadFileInfo fileInfo, String result);

	/**
	 * 封面上传出错
	 * 
	 * @param code
	 * @param msg
	 */
	public void onCoverUploadError(String code, String msg, String fileKey);

	/**
	 * 封面上传进度
	 * 
	 * @param percent
	 */
	public void onCoverUploadProgress(int percent);

	/**
	 * 上传开始
	 */
	public void onCoverUploadStart();

	//---------视频上传---------------------
	/**
	 * 视频上传成功
	 * 
	 * @param fileInfo
	 * @param result
	 */
	public void onVideoUploadSuccess(UploadFileInfo fileInfo, String result);

	/**
	 * 视频上传出错
	 * 
	 * @param code
	 * @param msg
	 */
	public void onVideoUploadError(String code, String msg, String fileKey);

	/**
	 * 视频上传进度
	 * 
	 * @param percent
	 */
	public void onVideoUploadProgress(int percent);

	/**
	 * 视频上传开始
	 */
	public void onVideoUploadStart();

	//---------视频发布到淘秀--------------
	/**
	 * 发送到淘秀成功
	 * 
	 * @param result
	 */
	public void onPublishFeedSuccess(JSONObject result);

	/**
	 * 发送到淘秀失败
	 * 
	 * @param errMsg
	 */
	public void onPublishFeedError(String errMsg);
}
