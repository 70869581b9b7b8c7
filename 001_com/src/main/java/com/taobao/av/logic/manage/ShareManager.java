/*
 * Builds a ShareContent from the nested "share" object of a JSON payload and passes it to
 * ShareBusiness.share for the given activity and business id. A null or empty payload, or a
 * missing or empty "share" object, returns without sharing.
 */
package com.taobao.av.logic.manage;

import android.app.Activity;

import com.ut.share.business.ShareBusiness;
import com.ut.share.business.ShareContent;

import org.json.JSONObject;

/**
 * 分享管理
 * 
 */
public class ShareManager {

	/**
	 * 分享
	 * @param activity 当前Activity
	 * @param businessId 业务ID
	 * @param shareInfo 分享信息
	 */
	public static void share(Activity activity, String businessId, JSONObject shareInfo){
		if(shareInfo == null || shareInfo.length() <= 0) {
			return ;
		}
		
		JSONObject shareInfoJson = shareInfo.optJSONObject("share");
		
		if(shareInfoJson == null || shareInfoJson.length() <= 0){
			return;
		}
		
		ShareContent content = new ShareContent();
		content.businessId = businessId;
		// optString gives an empty string for an absent key, so missing title, description, cover
		// or url fields arrive as empty strings rather than null.
		content.title = shareInfoJson.optString("shareTitle");
		content.description = shareInfoJson.optString("shareDescription");
		content.imageUrl = shareInfoJson.optString("shareCover");
		content.url = shareInfoJson.optString("shareUrl");
		
		ShareBusiness.share(activity, "", content);
	}
}
