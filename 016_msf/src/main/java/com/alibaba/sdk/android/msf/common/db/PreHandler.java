/*
 * Static helpers over the app's default SharedPreferences, each write committed synchronously with
 * commit(). Besides get and save by key, it keeps a first-run flag, per-mobile counters, an
 * image-upload allowance, a skill string and a cached user profile under msf_ keys. It shares that
 * key space with DBHandler's location entry. saveUserDTO and getUserDTO are a pair: login time is
 * written and parsed with the same "yyyy-MM-dd HH:mm:ss" pattern. Reading the profile also pushes
 * the stored mobile into GlobalUserInfo, which DBHandler uses to filter records.
 */
package com.alibaba.sdk.android.msf.common.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.sdk.android.msf.common.GlobalUserInfo;
import com.alibaba.sdk.android.msf.dto.MsfUserDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreHandler {

	public static boolean isFrist(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so the first-run state holds until setFrist writes a value.
		boolean rs = prefs.getBoolean("msf_isFrist", true);
		return rs;
	}

	public static void setFrist(Context context, Boolean isfrist) {

		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit = spf.edit();
		// The Boolean is unboxed to fit putBoolean, so passing null throws NullPointerException.
		edit.putBoolean("msf_isFrist", isfrist);
		edit.commit();
	}

	public static int saveNum(Context context, Long mobile, int num) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preEdit = prefs.edit();
		// The key is the mobile's decimal text; for example, 12345L gives key "12345", and a null
		// mobile gives key "null". The return value simply echoes num.
		preEdit.putInt(mobile + "", num);
		preEdit.commit();
		return num;
	}

	public static int getNum(Context context, Long mobile) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no count is stored for this mobile, which cannot be told apart from a
		// stored 0.
		int rs = prefs.getInt(mobile + "", 0);
		return rs;
	}
	
	public static int saveIntValue(Context context, String key, int num) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preEdit = prefs.edit();
		preEdit.putInt(key, num);
		preEdit.commit();
		return num;
	}

	public static int getIntValue(Context context, String key) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default 0 is returned both for a missing key and for a stored 0.
		int rs = prefs.getInt(key, 0);
		return rs;
	}
	
	public static boolean saveBooleanValue(Context context, String key, boolean val){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preEdit = prefs.edit();
		preEdit.putBoolean(key, val);
		preEdit.commit();
		return val;
	}
	
	public static String getStringValue(Context context, String key) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" rather than null when the key is missing; getLastTMLocation relies on that to
		// fall back to 0,0.
		String rs = prefs.getString(key, "");
		return rs;
	}
	
	public static String saveStringValue(Context context, String key, String val) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preEdit = prefs.edit();
		preEdit.putString(key, val);
		preEdit.commit();
		return val;
	}
	
	public static void removeStringValue(Context context, String key) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preEdit = prefs.edit();
		// Removes the key whatever type of value it holds, not only strings.
		preEdit.remove(key);
		preEdit.commit();
	}
	
	public static boolean getBooleanValue(Context context, String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, unlike getAllowPassImg, which defaults to true.
		boolean rs = prefs.getBoolean(key, false);
		return rs;
	}
	
	public static boolean saveAllowPassImg(Context context, boolean allow) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preEdit = prefs.edit();
		preEdit.putBoolean("msf_allowPassImg", allow);
		preEdit.commit();
		return allow;
	}
	
	public static boolean getAllowPassImg(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Image upload counts as allowed until saveAllowPassImg stores false.
		boolean allow = prefs.getBoolean("msf_allowPassImg", true);
		return allow;
	}

	public static void saveSkill(String skill, Context context) {
		// Null or empty input is ignored, so a previously saved skill string is kept. This writes
		// msf_allskill, a different key from the profile's msf_skill.
		if (skill == null || "".equals(skill)) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preEdit = prefs.edit();
		preEdit.putString("msf_allskill", skill);
		preEdit.commit();

	}

	public static String getSkill(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String skill = prefs.getString("msf_allskill", "");
		return skill;
	}

	/**
	 * Removes the eight profile keys in one commit. msf_allskill, flags, counters and the location
	 * entry are left in place.
	 */
	public static void clearUserDTOCache(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor preEdit = prefs.edit();
		preEdit.remove("msf_name");
		preEdit.remove("msf_companyName");
		preEdit.remove("msf_mobile");
		preEdit.remove("msf_system");
		preEdit.remove("msf_idCard");
		preEdit.remove("msf_picData");
		preEdit.remove("msf_skill");
		preEdit.remove("msf_loginTime");
		preEdit.commit();
	}
	
	/**
	 * A null DTO writes nothing. When login time is null, msf_loginTime is not touched, so a time
	 * from an earlier save stays. A formatting failure is logged, and the other fields are still
	 * committed.
	 */
	public static void saveUserDTO(MsfUserDTO userdto, Context context) {
		if (null != userdto) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Editor preEdit = prefs.edit();
			preEdit.putString("msf_name", userdto.getName());
			preEdit.putString("msf_companyName", userdto.getCompanyName());
			preEdit.putString("msf_mobile", String.valueOf(userdto.getMobile()));
			preEdit.putString("msf_system", userdto.getSystem());
			preEdit.putString("msf_idCard", userdto.getIdCard());
			preEdit.putString("msf_picData", userdto.getPicData());
			preEdit.putString("msf_skill", userdto.getSkill());
			
			if (userdto.getLoginTime() != null) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					preEdit.putString("msf_loginTime", sdf.format(userdto.getLoginTime()));
				} catch (Exception e) {
					Log.e("PreHandler", "", e);
				}
			}
			preEdit.commit();
		}
	}

	/**
	 * Always returns a non-null DTO, and missing fields come back as "". An unparsable login time
	 * leaves loginTime unset. Any other exception is logged, and the partly filled DTO is
	 * returned.
	 */
	public static MsfUserDTO getUserDTO(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		MsfUserDTO userdto = new MsfUserDTO();
		try {
			String mod = prefs.getString("msf_mobile", "");
			userdto.setMobile(mod);
			// The stored mobile is pushed into GlobalUserInfo even when it is "", for example
			// after clearUserDTOCache. DBHandler then filters records by that empty value.
			GlobalUserInfo.setMobile(mod);
			userdto.setCompanyName(prefs.getString("msf_companyName", ""));
			userdto.setName(prefs.getString("msf_name", ""));
			userdto.setSystem(prefs.getString("msf_system", ""));
			userdto.setIdCard(prefs.getString("msf_idCard", ""));
			userdto.setPicData(prefs.getString("msf_picData", ""));
			userdto.setSkill(prefs.getString("msf_skill", ""));
			String loginTime = prefs.getString("msf_loginTime", "");
			if(null!=loginTime&&!"".equals(loginTime)){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					date = sdf.parse(loginTime);
					userdto.setLoginTime(date);
				} catch (ParseException e) {
					Log.e("PreHandler", "", e);
				}
			}
		} catch (Exception e) {
			Log.e("PreHandler", "", e);
		}
		return userdto;
	}
}
