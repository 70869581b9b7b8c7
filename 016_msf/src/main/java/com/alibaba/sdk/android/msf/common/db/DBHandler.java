/*
 * Keeps two kinds of data for the SDK. The last known location is a "longitude,latitude" string in
 * default shared preferences, stored through PreHandler. Identify records are read, updated and
 * deleted through the ContentResolver at the usertask URI that MMasterProvider serves. Reads are
 * filtered by the mobile number GlobalUserInfo holds at call time; PreHandler.getUserDTO is one
 * place that sets it, so rows come back for whichever mobile was loaded last.
 */
package com.alibaba.sdk.android.msf.common.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.common.location.TMLocation;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;

import java.util.ArrayList;
import java.util.List;

public class DBHandler {
	
	private final String TAG = "DBHandler";
	private Uri MASTER_TASKS;
	private Context mContext;
	private ContentResolver mContentResolver = null;
	
	public DBHandler(Context context){
		String packageName = context.getPackageName();
		MASTER_TASKS = Uri.parse("content://"
				+ packageName
				+ ".com.alibaba.sdk.android.msf.provider/usertask");
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}
	
	/**
	 * Longitude is written first and latitude second, the order getLastTMLocation splits back out.
	 * For example, longitude 120.5 and latitude 30.25 are stored as "120.5,30.25".
	 */
	public void insertLocation(TMLocation location) {
		PreHandler.saveStringValue(mContext, "mmlocation", location.mLongitude + "," + location.mLatitude);
	}
	
	public TMLocation getLastTMLocation() {
		// Both coordinates start at 0 so callers always get an object. With no stored value,
		// getStringValue returns "", and splitting that gives one element, so the length check
		// fails and 0,0 is returned. If only the second part fails to parse, longitude keeps its
		// parsed value and latitude stays 0.
		TMLocation tm = new TMLocation();
		tm.mLatitude = 0;
		tm.mLongitude = 0;
		String locStr = PreHandler.getStringValue(mContext, "mmlocation");
		if (locStr != null) {
			String[] locs = locStr.split(",");
			if (locs.length == 2) {
				try {
					tm.mLongitude = Double.parseDouble(locs[0]);
					tm.mLatitude = Double.parseDouble(locs[1]);
				} catch (Exception e) {
					Log.e("DBHandler", "", e);
				}
			}
		}
		return tm;
	}
	
	/**
	 * Each row is converted inside its own try, so a row whose mobile, lat or lot text is not
	 * numeric is logged and skipped while the other rows are still returned. A failing query
	 * yields an empty list, and the finally block closes the cursor on every path.
	 */
	public List<MsfIdentifyDTO> getMsfIdentifyDTOS(){
		List<MsfIdentifyDTO> list = new ArrayList<MsfIdentifyDTO>();
		Cursor mCursor = null;
		try{
			mCursor = mContentResolver.query(MASTER_TASKS, new String[] { "_id", "imsi", "mobile",
					"lot", "lat", "ctime", "vcode", "imgb64", "flag" }, "mobile = ?",
					new String[] { String.valueOf(GlobalUserInfo.getMobile()) }, null);
			if (mCursor != null) {
				// The count check matters because the do-while reads the current row before
				// calling moveToNext; on an empty cursor the first read would fail.
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					do {
						MsfIdentifyDTO msfidto = new MsfIdentifyDTO();
						try {
							msfidto.setId(mCursor.getLong(mCursor
									.getColumnIndexOrThrow("_id")));
							msfidto.setDeviceId(mCursor.getString(mCursor
									.getColumnIndexOrThrow("imsi")));
							// The mobile, lat and lot columns are text in the table, so they are
							// parsed here. Note that the column lot feeds longitude and lat feeds
							// latitude.
							msfidto.setIdentifyUserMobile(Long.valueOf(mCursor.getString(mCursor
									.getColumnIndexOrThrow("mobile"))));
							msfidto.setIdentifyLatitude(Double.valueOf(mCursor.getString(mCursor
									.getColumnIndexOrThrow("lat"))));
							msfidto.setIdentifyLongitude(Double.valueOf(mCursor.getString(mCursor
									.getColumnIndexOrThrow("lot"))));
							msfidto.setIdentifyCode(mCursor.getString(mCursor
									.getColumnIndexOrThrow("vcode")));
							msfidto.setImgStr(mCursor.getString(mCursor
									.getColumnIndexOrThrow("imgb64")));
							msfidto.setCtime(mCursor.getString(mCursor
									.getColumnIndexOrThrow("ctime")));
							msfidto.setFlag(mCursor.getInt(mCursor
									.getColumnIndexOrThrow("flag")));
							list.add(msfidto);
						} catch (Exception e) {
							Log.e(TAG, "", e);
						}

					} while (mCursor.moveToNext());
				}
			}
		}catch(Exception ex){
			Log.e(TAG, "", ex);
		}finally {
			if (null != mCursor) {
				mCursor.close();
			}
		}
		return list;
	}
	
	/**
	 * The id is a long, so the where clause is plain text such as "_id=42". The returned count of
	 * changed rows is not used.
	 */
	public void updateFlagMsfIdentifyDTOS(long id, int flag){
		ContentValues initialValues = new ContentValues();
		initialValues.put("flag", Integer.valueOf(flag));
		mContentResolver.update(MASTER_TASKS, initialValues, "_id=" + id, null);
	}
	
	/**
	 * 更新验证码和上传标识位
	 * @param id
	 * @param code
	 * @param flag
	 */
	public void updateVcodeMsfIdentifyDTOS(long id, String code, int flag){
		// Both values go into one update call, so vcode and flag change together for the row whose
		// _id matches.
		ContentValues initialValues = new ContentValues();
		initialValues.put("vcode", code);
		initialValues.put("flag", flag);
		mContentResolver.update(MASTER_TASKS, initialValues, "_id=" + id, null);
	}
	
	public void deleteMsfIdentifyDTOS(long id){
		mContentResolver.delete(MASTER_TASKS, "_id=" + id, null);
	}

}
