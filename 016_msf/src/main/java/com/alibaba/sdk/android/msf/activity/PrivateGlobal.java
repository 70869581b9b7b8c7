/*
 * Holds process-wide session values in static fields backed by the default SharedPreferences. Each
 * getter returns its field and reads the "msf_" key only while the field is unset (null, or for
 * serviceType anything but 1 or 2). So the first read after a process start hits storage and later
 * reads do not. Setters commit only a non-null value (or service type 1 or 2) but always assign
 * the field. Setting null therefore clears memory while leaving the stored value, which the next
 * get reloads. The location and token live only in memory, and clear resets the fields and removes
 * the stored keys.
 */
package com.alibaba.sdk.android.msf.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amap.api.location.AMapLocation;

final class PrivateGlobal {

    /**
     * Read and written directly. It never goes through the preferences.
     */
    public static String token = "";
    private static String outerId;
    private static String orderIds;
    private static String tpId;
    /**
     * -1 marks the value as unread. Only 1 and 2 count as loaded values.
     */
    private static int serviceType = -1;
    /**
     * Boolean rather than boolean, so null can mean "not yet read from preferences".
     */
    private static Boolean passsigin;
    private static Boolean siginsuccess;
    private static Boolean verifysuccess;
    private static String imgpathjson;
    /**
     * Held only in memory, behind the synchronized accessors below, which lock on the class.
     */
    private static AMapLocation alocation;

    /**
     * 位置信息
     * 
     * @return
     */
    public synchronized static AMapLocation getAlocation() {
        return alocation;
    }

    public synchronized static void setAlocation(AMapLocation talocation) {
        alocation = talocation;
    }

    /**
     * 外部ID
     * 
     * @param context
     * @return
     */
    public static String getOuterId(Context context) {
        if (null == outerId) {
            // Read values from preference file
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key returns null and leaves the field null, so every later call reads the
            // preferences again until a value is stored.
            outerId = prefs.getString("msf_outerId", null);
        }
        return outerId;
    }

    public static void setOuterId(String outerId, Context context) {
        // A null argument leaves the stored key in place. Only the in-memory copy is cleared at
        // the assignment below.
        if (null != outerId) {
            // Write values
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor preEdit = prefs.edit();
            preEdit.putString("msf_outerId", outerId);
            preEdit.commit();
        }
        // Assigned even for null, so the cache always matches the last call.
        PrivateGlobal.outerId = outerId;
    }

    /**
     * 订单子订单id
     * 
     * @param context
     * @return
     */
    public static String getOrderIds(Context context) {
        if (null == orderIds) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Same lazy load as getOuterId. A missing key keeps the field null.
            orderIds = prefs.getString("msf_orderIds", null);
        }
        return orderIds;
    }

    public static void setOrderIds(String orderIds, Context context) {
        if (null != orderIds) {
            // Write values
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor preEdit = prefs.edit();
            // commit writes synchronously. The value is on disk before this method returns.
            preEdit.putString("msf_orderIds", orderIds);
            preEdit.commit();
        }
        PrivateGlobal.orderIds = orderIds;
    }

    /**
     * 服务提供商id
     * 
     * @param context
     * @return
     */
    public static String getTpId(Context context) {
        if (null == tpId) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Same lazy load as getOuterId. A missing key keeps the field null.
            tpId = prefs.getString("msf_tpId", null);
        }
        return tpId;
    }

    public static void setTpId(String tpId, Context context) {
        if (null != tpId) {
            // Write values
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor preEdit = prefs.edit();
            preEdit.putString("msf_tpId", tpId);
            preEdit.commit();
        }
        PrivateGlobal.tpId = tpId;
    }

    /**
     * 服务类型
     * 
     * @param context
     * @return
     */
    public static int getServiceType(Context context) {
        // Any value other than 1 or 2 triggers a reload. For example, with no stored key getInt
        // returns -1, the field stays -1, and the next call reads again.
        if (serviceType != 1 && serviceType != 2) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The int goes through a String into a Short and back to int. A stored 2 yields 2.
            serviceType = Short.valueOf(prefs.getInt("msf_serviceType", -1) + "");
        }
        return serviceType;
    }

    public static void setServiceType(int serviceType, Context context) {
        // For example, setServiceType(3) leaves the stored value alone but sets the field to 3.
        // The next get sees 3 is neither 1 nor 2 and reloads the stored value.
        if (serviceType == 1 || serviceType == 2) {
            // Write values
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor preEdit = prefs.edit();
            preEdit.putInt("msf_serviceType", serviceType);
            preEdit.commit();
        }
        PrivateGlobal.serviceType = serviceType;
    }

    /**
     * 密码是否登录,默认不登陆,用于登录标识。
     * 
     * @param context
     * @return 是否登陆
     */
    public static boolean isPasssigin(Context context) {
        // passsigin starts as null, so the first read after a restart loads the stored flag.
        // isVerifysuccess and isSiginsuccess follow the same rule.
        if (null == passsigin) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            passsigin = prefs.getBoolean("msf_passSigin", false);
        }
        return passsigin;
    }

    /**
     * 密码是否登陆
     * 
     * @param passsigin
     * @param context
     */
    public static void setPasssigin(Boolean passsigin, Context context) {
        // null keeps the stored flag. The field becomes null, so the next isPasssigin reads that
        // stored flag again.
        if (null != passsigin) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor preEdit = prefs.edit();
            preEdit.putBoolean("msf_passSigin", passsigin);
            preEdit.commit();
        }
        PrivateGlobal.passsigin = passsigin;
    }

    /**
     * 是否验证成功
     * 
     * @param context
     * @return
     */
    public static boolean isVerifysuccess(Context context) {
        if (null == verifysuccess) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            verifysuccess = prefs.getBoolean("msf_verifysuccess", false);
        }
        // Auto-unboxed. After the load above the field is non-null, so this cannot throw.
        return verifysuccess;
    }

    public static void setVerifysuccess(Boolean verifysuccess, Context context) {
        if (null != verifysuccess) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor preEdit = prefs.edit();
            preEdit.putBoolean("msf_verifysuccess", verifysuccess);
            preEdit.commit();
        }
        PrivateGlobal.verifysuccess = verifysuccess;
    }

    /**
     * 是否登录成功
     * 
     * @param context
     * @return
     */
    public static Boolean isSiginsuccess(Context context) {
        // Returns the wrapper type, but it is never null: a null field is replaced by getBoolean's
        // non-null result first.
        if (null == siginsuccess) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            siginsuccess = prefs.getBoolean("msf_siginsuccess", false);
        }
        return siginsuccess;
    }

    public static void setSiginsuccess(Boolean siginsuccess, Context context) {
        if (null != siginsuccess) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor preEdit = prefs.edit();
            preEdit.putBoolean("msf_siginsuccess", siginsuccess);
            preEdit.commit();
        }
        PrivateGlobal.siginsuccess = siginsuccess;
    }

    /**
     * 本地图片缓存地址。
     * 
     * @param context
     * @return
     */
    public static String getImgpathjson(Context context) {
        if (null == imgpathjson) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Same lazy load as getOuterId. A missing key keeps the field null.
            imgpathjson = prefs.getString("msf_imgpathjson", null);
        }
        return imgpathjson;
    }

    public static void setImgpathjson(String imgpathjson, Context context) {
        // Same rule as the other setters: null clears memory only and keeps the stored string.
        if (null != imgpathjson) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor preEdit = prefs.edit();
            preEdit.putString("msf_imgpathjson", imgpathjson);
            preEdit.commit();
        }
        PrivateGlobal.imgpathjson = imgpathjson;
    }

    /**
     * 清除所有全局变量
     * 
     * @param context
     */
    public static void clear(Context context) {
        // Every field goes back to unread (null, -1) and its key is removed below, so the next
        // get reads the missing key's default.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // One editor collects every removal, and the single commit at the end applies them
        // together.
        SharedPreferences.Editor preEdit = prefs.edit();
        // Fields are reset before the keys are removed, so a get in between still finds the stored
        // values and reloads them.
        outerId = null;
        orderIds = null;
        tpId = null;
        passsigin = null;
        serviceType = -1;
        imgpathjson = null;
        verifysuccess = null;
        siginsuccess = null;
        preEdit.remove("msf_outerId");
        preEdit.remove("msf_orderIds");
        preEdit.remove("msf_tpId");
        preEdit.remove("msf_serviceType");
        preEdit.remove("msf_serviceType");
        preEdit.remove("msf_passSigin");
        preEdit.remove("msf_siginsuccess");
        preEdit.remove("msf_verifysuccess");
        preEdit.remove("msf_imgpathjson");
        preEdit.commit();
    }
}
