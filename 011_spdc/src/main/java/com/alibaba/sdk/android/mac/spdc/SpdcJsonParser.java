/*
 * Turns the gateway's JSON reply into a map from domain name to SpdcHostObject.
 * parseReturnHostList checks the code, then calls parseADomain for each element of the data array.
 */
package com.alibaba.sdk.android.mac.spdc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将json中host转换成java对象
 */
public class SpdcJsonParser {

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
	 * Only keys present in the object are read, and unknown ones are skipped. org.json coerces
	 * values, so a numeric string such as "1" is accepted for status, while a value it cannot
	 * convert throws JSONException.
	 */
	public static SpdcHostObject parseADomain(JSONObject domain) throws JSONException {
		SpdcHostObject newHost = new SpdcHostObject();
		Iterator<String> iter = domain.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equals(DOMAIN)) {
				newHost.setDomain(domain.getString(DOMAIN));
			} else if (key.equals(CAS_DOMAIN)) {
				newHost.setCasDomain(domain.getString(CAS_DOMAIN));
			} else if (key.equals(STATUS)) {
				newHost.setStatus(domain.getInt(STATUS));
			} else if (key.equals(CAS_STATUS)) {
				newHost.setCasStatus(domain.getInt(CAS_STATUS));
			} else if (key.equals(FILED)) {
				newHost.setFiled(domain.getInt(FILED));
			} else if (key.equals(POLICY)) {
				newHost.setPolicy(domain.getInt(POLICY));
			} else if (key.equals(GMT_CREATE)) {
				newHost.setGmtCreate(domain.getLong(GMT_CREATE));
			} else if (key.equals(GMT_MODIFIED)) {
				newHost.setGmtModified(domain.getLong(GMT_MODIFIED));
			}
		}
		return newHost;
	}

	// 返回格式: {"code": 200, "data": [host对象, ...]}，code不为200时返回null
	public static Map<String,SpdcHostObject> parseReturnHostList(String hostListString) throws JSONException {
		// A missing or non-numeric code, or a missing data array, throws JSONException, which the
		// caller catches.
		JSONObject json = new JSONObject(hostListString);
		int code = json.getInt("code");
		if (code != 200)
			return null;
		JSONArray hostList = json.getJSONArray("data");
		Map<String, SpdcHostObject> retMap= new HashMap<String, SpdcHostObject>();
		for (int i = 0; i < hostList.length(); i++) {
			JSONObject domain = hostList.getJSONObject(i);
			SpdcHostObject hostObject = parseADomain(domain);
			// Keyed by the parsed domain: a duplicate domain keeps the later element, and an
			// element without a domain is stored under a null key. For example, data
			// [{"domain":"example.com","casDomain":"c"}] yields one entry, example.com.
			retMap.put(hostObject.getDomain(), hostObject);
		}
		
		return retMap;
	}

}
