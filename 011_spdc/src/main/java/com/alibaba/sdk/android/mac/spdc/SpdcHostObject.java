/*
 * Holds one accelerating-domain record: the original domain, its CAS domain, status and policy
 * numbers and two timestamps. parseFromMap fills it from a generic key/value map, and
 * SpdcJsonParser builds the same object from JSON; SpdcClient then uses only domain and casDomain.
 */
package com.alibaba.sdk.android.mac.spdc;

import java.util.Map;

/**
 * 将json中host转换成java对象
 */
public class SpdcHostObject {
	
	/**
	 * 字段: gmt_create, domain, status, policy, filed, gmt_modified, casDomain, casStatus
	 */
	
	private static final String DOMAIN = "domain";
	private static final String CAS_DOMAIN = "casDomain";
	private static final String STATUS = "status";
	private static final String CAS_STATUS = "casStatus";
	private static final String FILED = "filed";
	private static final String POLICY = "policy";
	private static final String GMT_CREATE = "gmt_create";
	private static final String GMT_MODIFIED = "gmt_modified";
	
	/**
	 * Missing keys leave the defaults: null for strings, 0 for numbers.
	 */
	private String domain;
	private String casDomain;
	private int status;
	private int casStatus;
	private int filed;
	private int policy;
	private long gmtCreate;
	private long gmtModified;
	
	/**
	 * Unknown keys are ignored. Values must already have the exact boxed types: a gmt_create
	 * stored as an Integer fails the Long cast with ClassCastException, and a null value for a
	 * numeric field throws NullPointerException on unboxing.
	 */
	public static SpdcHostObject parseFromMap(Map<String,Object> domain){
		SpdcHostObject newHost = new SpdcHostObject();
		for(String key:domain.keySet()){
			Object value=domain.get(key);
			if(key.equals(DOMAIN)){
				newHost.setDomain((String)value);
			}
			else if(key.equals(CAS_DOMAIN)){
				newHost.setCasDomain((String)value);
			}
			else if(key.equals(STATUS)){
				newHost.setStatus((Integer)value);
			}
			else if(key.equals(CAS_STATUS)){
				newHost.setCasStatus((Integer)value);
			}
			else if(key.equals(FILED)){
				newHost.setFiled((Integer)value);
			}
			else if(key.equals(POLICY)){
				newHost.setPolicy((Integer)value);
			}
			else if(key.equals(GMT_CREATE)){
				newHost.setGmtCreate((Long)value);
			}
			else if(key.equals(GMT_MODIFIED)){
				newHost.setGmtModified((Long)value);
			}
		}
		return newHost;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getCasDomain() {
		return casDomain;
	}

	public void setCasDomain(String casDomain) {
		this.casDomain = casDomain;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCasStatus() {
		return casStatus;
	}

	public void setCasStatus(int casStatus) {
		this.casStatus = casStatus;
	}

	public int getFiled() {
		return filed;
	}

	public void setFiled(int filed) {
		this.filed = filed;
	}

	public int getPolicy() {
		return policy;
	}

	public void setPolicy(int policy) {
		this.policy = policy;
	}
	
	public long getGmtCreate() {
		return gmtCreate;
	}

	public void setGmtCreate(long gmtCreate) {
		this.gmtCreate = gmtCreate;
	}

	public long getGmtModified() {
		return gmtModified;
	}

	public void setGmtModified(long gmtModified) {
		this.gmtModified = gmtModified;
	}

	@Override
	public String toString() {
		return "SpdcHostObject [domain=" + domain + ", casDomain=" + casDomain
				+ ", status=" + status + ", casStatus=" + casStatus
				+ ", filed=" + filed + ", policy=" + policy + ", gmtCreate="
				+ gmtCreate + ", gmtModified=" + gmtModified + "]";
	}
	

}
