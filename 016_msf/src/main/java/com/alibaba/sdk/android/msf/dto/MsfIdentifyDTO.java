/*
 * Holds one identity check or sign-in record as a Serializable bean: mobile number and device,
 * position and IP, creation time, image data and links, and task, order and service references.
 * Each field has a plain getter and setter except localimgs. localimgs is a list of local Android
 * Uris. The field annotation and its non-bean accessor names keep it out of fastjson output. Only
 * the string links in imgUrls travel in JSON, along with the inline base64 image in imgStr.
 */
package com.alibaba.sdk.android.msf.dto;

import android.net.Uri;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
* @Description 微上门签到、身份验证实体
* 
*/

public class MsfIdentifyDTO implements Serializable{


	private static final long serialVersionUID = 1L;
	
	/**
	 * Primitive id, so an unset record reads 0 rather than null.
	 */
	private long id;
	private String identifyCode;
	
	private Long mobile;
	/**用户头像路径 base64***/
	private String imgStr;
	private String deviceId;
	/**
	 * Longitude and latitude are boxed, so null stands for no position supplied, unlike a real 0.0
	 * coordinate.
	 */
	private Double identifyLongitude;
	private Double identifyLatitude;
	private String identifyIp;
	//设备类型识别码
	private String identifySource;
	//身份验证认证人
	private Long identifyUserMobile;
	//识别创建时间
	private String ctime;
	
	/**
	 * flag and serviceType are primitives and read 0 until set.
	 */
	private int flag;
	
	/**
	 * Starts as an empty list, so getImgUrls returns null only if setImgUrls was given null.
	 */
	private List<String>imgUrls= new ArrayList<String>();
	//不参与json序列化
	@JSONField(serialize=false)
	private List<Uri>localimgs;
	private String ttid;
	private String outId;//---任务ID
	private String orderIds;//---订单ID
	private int serviceType;//---业务类型
	private String tpId;
	
	
	
	
	public String getTtid() {
		return ttid;
	}
	public void setTtid(String ttid) {
		this.ttid = ttid;
	}
	public List<String> getImgUrls() {
		return imgUrls;
	}
	public void setImgUrls(List<String> imgUrls) {
		this.imgUrls = imgUrls;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getIdentifyCode() {
		return identifyCode;
	}
	public void setIdentifyCode(String identifyCode) {
		this.identifyCode = identifyCode;
	}
	public Long getMobile() {
		return mobile;
	}
	public void setMobile(Long mobile) {
		this.mobile = mobile;
	}
	public String getImgStr() {
		return imgStr;
	}
	public void setImgStr(String imgStr) {
		this.imgStr = imgStr;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public Double getIdentifyLongitude() {
		return identifyLongitude;
	}
	public void setIdentifyLongitude(Double identifyLongitude) {
		this.identifyLongitude = identifyLongitude;
	}
	public Double getIdentifyLatitude() {
		return identifyLatitude;
	}
	public void setIdentifyLatitude(Double identifyLatitude) {
		this.identifyLatitude = identifyLatitude;
	}
	public String getIdentifyIp() {
		return identifyIp;
	}
	public void setIdentifyIp(String identifyIp) {
		this.identifyIp = identifyIp;
	}
	public String getIdentifySource() {
		return identifySource;
	}
	public void setIdentifySource(String identifySource) {
		this.identifySource = identifySource;
	}
	public Long getIdentifyUserMobile() {
		return identifyUserMobile;
	}
	public void setIdentifyUserMobile(Long identifyUserMobile) {
		this.identifyUserMobile = identifyUserMobile;
	}
	public String getCtime() {
		return ctime;
	}
	public void setCtime(String ctime) {
		this.ctime = ctime;
	}
	
	
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	/**
	 * Deliberately not named like a getter, so bean-based serializers do not pick the local Uri
	 * list up.
	 */
	public List<Uri> noJsonLocalimgs() {
		return localimgs;
	}
	/**
	 * Replaces the list reference rather than adding to it; the caller's list is stored as given.
	 */
	public void pullLocalimgs(List<Uri> localimgs) {
		this.localimgs = localimgs;
	}
	public String getOutId() {
		return outId;
	}
	public void setOutId(String outId) {
		this.outId = outId;
	}
	public String getOrderIds() {
		return orderIds;
	}
	public void setOrderIds(String orderIds) {
		this.orderIds = orderIds;
	}
	public int getServiceType() {
		return serviceType;
	}
	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}
	public String getTpId() {
		return tpId;
	}
	public void setTpId(String tpId) {
		this.tpId = tpId;
	}



}
