/*
 * Bean for login and registration data: identity, device, role and business type, status, login
 * and registration times, picture, city, skill and rate. Several getters map null to a fallback
 * value so callers can use the result directly in text or requests. containMustPrarm uses those
 * getters to check the fields a submission needs.
 */
package com.alibaba.sdk.android.msf.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * @Description: 登陆 注册 dto
 * 
 */
public class MsfUserDTO implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * name and companyName start as empty strings, but setName and setCompanyName can still store
	 * null.
	 */
	private String name = "";
	private String companyName = "";
	private String mobile;
	private String mobileCardId;
	private String deviceId;
	private Long roleType;
	private Long bizType;
	private Short status;
	/**
	 * Primitive counter, 0 until set.
	 */
	private int identifyCount;
	private Date regTime;
	private Date loginTime;
	private String regIp;
	private String idCard;
	/**验证码*/
	private String identifyCode = null;
	/**手机系统*/
	private String system;
	/**图片url**/
	private String picurl;
	/**pic  base64地址**/
	private String picData;
	private String cityName;
	private String citycode;
	/**擅长技能**/
	private String skill;
	/************费率**************/
	private String msfrate="0.0";
	
	public String getSystem() {
		return system;
	}


	public void setSystem(String system) {
		this.system = system;
	}


	public void setName(String name) {
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	public void setCompanyName(String companyName){
		this.companyName = companyName;
	}
	
	public String getCompanyName(){
		// Returns "" for null, so callers never need a null check here, unlike getName.
		if(companyName == null){
			return "";
		}else{
			return companyName;
		}
	}
	
	public void setMobile(String mobile){
		this.mobile = mobile;
	}
	
	public String getMobile(){
		return mobile;
	}
	
	public void setMobileCardId(String mobileCardId){
		this.mobileCardId = mobileCardId;
	}
	
	public String getMobileCardId(){
		return mobileCardId;
	}
	
	public void setDeviceId(String deviceId){
		this.deviceId = deviceId;
	}
	
	public String getDeviceId(){
		return deviceId;
	}
	
	public void setRoleType(Long roleType){
		this.roleType = roleType;
	}
	
	public Long getRoleType(){
		return roleType;
	}
	
	public void setBizType(Long bizType){
		this.bizType = bizType;
	}
	
	public Long getBizType(){
		return bizType;
	}
	
	public void setStatus(Short status){
		this.status = status;
	}
	
	public Short getStatus(){
		return status;
	}
	
	public void setRegTime(Date regTime){
		this.regTime = regTime;
	}
	
	public Date getRegTime(){
		return regTime;
	}
	
	public void setLoginTime(Date loginTime){
		this.loginTime = loginTime;
	}
	
	public Date getLoginTime(){
		return loginTime;
	}
	
	public void setRegIp(String regIp){
		this.regIp = regIp;
	}
	
	public String getRegIp(){
		return regIp;
	}
	
	public void setIdCard(String idCard){
		this.idCard = idCard;
	}
	
	public String getIdCard(){
		// Null becomes "", which is why containMustPrarm only needs the empty-string test to
		// reject a missing ID card.
		if(idCard == null){
			return "";
		}else{
			return idCard;
		}
	}
	
	public String getIdentifyCode() {
		return identifyCode;
	}


	public void setIdentifyCode(String identifyCode) {
		this.identifyCode = identifyCode;
	}


	public String getPicurl() {
		return picurl;
	}


	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}


	public String getPicData() {
		// Null picture data becomes "", so callers can append it to a request without a null
		// check.
		if(picData == null){
			return "";
		}
		return picData;
	}


	public void setPicData(String picData) {
		this.picData = picData;
	}


	public String getCityName() {
		return cityName;
	}


	public void setCityName(String cityName) {
		this.cityName = cityName;
	}


	public String getCitycode() {
		return citycode;
	}


	public void setCitycode(String citycode) {
		this.citycode = citycode;
	}

	public String getSkill() {
		// Null skill becomes "".
		if(null==skill){
			return "";
		}
		return skill;
	}


	public void setSkill(String skill) {
		this.skill = skill;
	}
	
	

	public int getIdentifyCount() {
		return identifyCount;
	}


	public void setIdentifyCount(int identifyCount) {
		this.identifyCount = identifyCount;
	}


	public String getMsfrate() {
		// Both null and "" yield "0.0". For example, after setMsfrate("") the getter returns
		// "0.0", and after setMsfrate("1.5") it returns "1.5".
		if(null!=msfrate&&!"".equals(msfrate)){
			return msfrate;
		}
		return "0.0";
	}


	public void setMsfrate(String msfrate) {
		this.msfrate = msfrate;
	}


	/**
	 * True only when name is non-null and non-empty, mobile is non-null, and the ID card is
	 * non-empty. An empty mobile string still passes. Example: name "A", mobile set, idCard null;
	 * getIdCard gives "", so the result is false.
	 */
	public boolean containMustPrarm(){
		if(this.getName()!=null&&this.getMobile()!=null&&!"".equals(this.getName())&&this.getIdCard()!=null&&!"".equals(this.getIdCard())){
			return true;
		}else{
			return false;
		}
	}


}
