/*
 * Static helpers. They look up resource ids by name in the app's generated R classes and convert
 * between HashMap/ArrayList and org.json objects. They also draw a PictureDrawable into a Bitmap,
 * compute an MD5 hex digest and match a status against a fixed list of system error codes. The
 * methods share no state except that list.
 */
package com.alibaba.sdk.android.msf.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.PictureDrawable;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMBaseUtil {

    /**
     * 获取R.style文件
     * @param context
     * @param idName
     * @return
     */
    public static int getRStyle(Context context, String idName) {
    	// A failed lookup becomes 0, which Android never assigns as a resource id.
    	Object o = getRStyleField(context, idName);
    	if(o == null) {
    		return 0;
    	}
        return (Integer) o;
    }

    public static Object getRStyleField(Context context, String idName) {
        Object o = null;
        try {
            // The nested class is named from the context's package name plus ".R$style", and its
            // public static field is read. Any failure, such as a missing class or field, is
            // logged and yields null.
            Class<?> clazz = Class.forName(context.getPackageName() + ".R$style");
            Field idField = clazz.getField(idName);
            o = idField.get(null);
        } catch (Throwable t) {
            Log.e("UTIL", "", t);
        }
        return o;
    }

    /**
     * 获取R.styleable文件
     * @param context
     * @param idName
     * @return
     */
    public static int getRStyleable(Context context, String idName) {
    	Object o = getRStyleableField(context, idName);
    	if(o == null) {
    		return 0;
    	}
        return (Integer) o;
    }

	/**
	 * Returns the raw field value, so a caller can take whatever type the field holds.
	 */
	public static Object getRStyleableField(Context context, String idName) {
		Object o = null;
		try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".R$styleable");
            Field idField = clazz.getField(idName);
			o = idField.get(null);
		} catch (Throwable t) {
			Log.e("UTIL", "", t);
		}
		return o;
	}

    /**
     * 获取R.color文件
     * @param context
     * @param idName
     * @return
     */
    public static int getRColor(Context context, String idName) {
    	// Same lookup as the style helpers, done in R$color, with 0 on failure.
    	Object o = getRColorField(context, idName);
    	if(o == null) {
    		return 0;
    	}
        return (Integer) o;
    }

	public static Object getRColorField(Context context, String idName) {
		Object o = null;
		try {
            Class<?> clazz = Class.forName(context.getPackageName() + ".R$color");
            Field idField = clazz.getField(idName);
			o = idField.get(null);
		} catch (Throwable t) {
			Log.e("UTIL", "", t);
		}
		return o;
	}

    /**
     * Keys become JSON names through toString, so keys with equal strings collapse and the later
     * one in iteration order wins. A value that put rejects is logged and its entry skipped. Null
     * in gives null out.
     */
    public static JSONObject hashMap2JSON(HashMap<?, ?> info) {
        if (info != null) {
            Iterator<?> keys = info.keySet().iterator();
            JSONObject jsonObj = new JSONObject();
            String key = null;
            while (keys.hasNext()) {
                Object rawKey = keys.next();
                key = rawKey.toString();
                try {
                    jsonObj.put(key, info.get(rawKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return jsonObj;
        }

        return null;
    }


    /**
     * Values are copied as org.json stores them, so nested objects stay JSONObject and JSONArray
     * rather than maps and lists. Null in gives null out.
     */
    public static HashMap<?, ?> JSON2HashMap(JSONObject jsonObj) {
        if (jsonObj != null) {
            Iterator<?> keys = jsonObj.keys();
            HashMap<String, Object> info = new HashMap<String, Object>();
            String key = null;
            while (keys.hasNext()) {
                key = keys.next().toString();
                try {
                    info.put(key, jsonObj.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return info;
        }

        return null;
    }
    


	/**
	 * Items are added as they are, with no conversion. A null list gives null.
	 */
	public static JSONArray arrayList2JSONArray(ArrayList<? extends Object> list) {
		if (list != null) {
			JSONArray jsonArray = new JSONArray();
			for (Object listItem : list) {
				try {
					jsonArray.put(listItem);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return jsonArray;
		}

		return null;
	}

	/**
	 * Returns null, not an empty list, for a null or empty array. Each element is read through
	 * optString.
	 */
	public static ArrayList<String> createStringArrayWithJsonArray(JSONArray jsonArray) {
		ArrayList<String> stringList = null;
		if(jsonArray != null && jsonArray.length() > 0) {
			stringList = new ArrayList<String>();
			for(int i=0; i<jsonArray.length(); ++i) {
				stringList.add(jsonArray.optString(i));
			}
		}
		return stringList;
	}
	/**
	 * Unlike the method above, this never returns null: a null or empty list yields an empty
	 * array.
	 */
	public static JSONArray stringArray2JsonArray(List<String> types){
		JSONArray jsonArray = new JSONArray();
		if(types != null && types.size() > 0 ) {
			for (String type : types) {
				jsonArray.put(type);
			}
		}
			
		return jsonArray;
	}
    
    /**
     * Element-wise copy that keeps org.json types. Null in gives null out.
     */
    public static ArrayList<Object> JSONArray2ArrayList(JSONArray jsonList) {
		if (jsonList != null) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < jsonList.length(); i++) {
				try {
					list.add(jsonList.get(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return list;
		}

		return null;
	}

	/**
	 * The bitmap takes the drawable's intrinsic size at 4 bytes per pixel in ARGB_8888, so a
	 * 100x50 picture needs 20000 bytes. The picture is drawn at the canvas origin without scaling.
	 */
	public static Bitmap pictureDrawable2Bitmap(PictureDrawable pictureDrawable) {
		Bitmap bitmap = Bitmap.createBitmap(
				pictureDrawable.getIntrinsicWidth(),
				pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawPicture(pictureDrawable.getPicture());
		return bitmap;
	}

	public static String md5(String str) { // MD5摘要
		if (str == null)
			return null;
		try {
			byte[] btInput = str.getBytes();
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();
			int j = md.length;
			StringBuffer buf1 = new StringBuffer("");
			// Each digest byte becomes exactly two lowercase hex digits, and masking after the
			// shift removes sign extension. For byte 0xAB (-85), -85>>4 is -6, and -6 & 0x0f is
			// 10, giving "a"; then 0x0f & 0xAB is 11, giving "b". A 16-byte MD5 digest thus gives
			// 32 characters.
			for (int i = 0; i < j; i++) {
				byte b = md[i];
				buf1.append(Integer.toHexString(b >> 4 & 0x0f));
				buf1.append(Integer.toHexString(0x0f & b));
			}
			return buf1.toString();
		} catch (Exception e) {
			// Any failure returns null, the same as null input.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * These are the 18 codes isMtopSysError accepts.
	 */
	protected static final String[] MTOP_SYS_ERROR_CODE_LISTS = { "FAIL_SYS_API_UNAUTHORIZED", "FAIL_SYS_PROTOPARAM_MISSED", "FAIL_SYS_PROTOVER_MISSED", "FAIL_SYS_REQUEST_EXPIRED", "FAIL_SYS_ILEGEL_SIGN", "FAIL_SYS_BADARGUMENT_T",
			"FAIL_SYS_APPKEY_NOT_EXIST", "FAIL_SYS_SESSION_EXPIRED", "FAIL_SYS_API_NOT_FOUNDED", "FAIL_SYS_SERVICE_NOT_EXIST", "FAIL_SYS_SERVICE_TIMEOUT", "FAIL_SYS_SERVICE_FAULT", "FAIL_SYS_TRAFFIC_LIMIT",
			"FAIL_SYS_INTERNAL_FAULT", "FAIL_SYS_INVALID_HTTP_METHOD", "FAIL_SYS_BIZPARAM_MISSED", "FAIL_SYS_BIZPARAM_TYPE_ERROR", "FAIL_SYS_SERVICE_INNER_FAULT" };

	/**
	 * A null or empty status is not an error. Otherwise a linear scan looks for an exact,
	 * case-sensitive match.
	 */
	public static boolean isMtopSysError(String status) {
		if (TextUtils.isEmpty(status))
			return false;
		for (int i = 0; i < MTOP_SYS_ERROR_CODE_LISTS.length; i++) {
			if (status.equals(MTOP_SYS_ERROR_CODE_LISTS[i]))
				return true;
		}
		return false;
	}
}
