/*
 * Sends usage statistics for the recording and chat pages through two optional analytics
 * libraries: UTAnalytics for custom events and page visits, TBS for clicks and error logs.
 * checkInit probes once, by reflection, which library classes are on the classpath and caches the
 * answers in static flags. The reporting methods check those flags before calling a library, so a
 * build missing one skips its calls instead of failing. Events, clicks and error logs are sent
 * only when Config.CURRENT_TYPE is 0.
 */
package com.im.av.logic.manage;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.im.Config;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTPageHitHelper;

import java.util.Properties;

public class IMCommitManager {

    /**
     * Set once checkInit has probed; the probe never repeats, even when a library was missing.
     */
    private static boolean isInited = false;

    private static boolean sUTEnable;

    private static boolean sUTMiniEnable;

    private static String TAG = "IMCommitManager";

    public class CPSV {

        // Page
        public static final String PAGE_RECORD = "Page_WangXin_VideoRecord";
        public static final String PAGE_CHAT = "Page_WangXin_Chat";


        // Event label
        public static final String EVENTLABEL_BUTTON_SHORTVIDEO = "Button_Shortvideo";

        // SV
        public static final String EVENTLABEL_VIDEORECORDING = "Video_Recording";
        public static final String EVENTLABEL_FINISH_RECORD = "Finish_Record";
        public static final String EVENTLABEL_VIDEO_DELETELAST = "Video_DeleteLast";
        public static final String EVENTLABEL_VIDEO_CONFIRM = "Video_Confirm";
        public static final String EVENTLABEL_VIDEO_FRONTBACK = "Video_FrontBack";
        public static final String EVENTLABEL_VIDEO_FLASH = "Video_Flash";
        public static final String EVENTLABEL_VIDEO_RETURN = "Video_Return";
        public static final String EVENTLABEL_VIDEO_SEND = "Video_Send";
        public static final String EVENTLABEL_VIDEO_PLAY = "Video_Play";
        public static final String EVENTLABEL_VIDEO_UPLOAD_SUCCESS = "Video_Upload_Success";
        public static final String EVENTLABEL_VIDEO_UPLOAD_FAIL = "Video_Upload_Fail";
        public static final String EVENTLABEL_VIDEO_DOWNLOAD_SUCCESS = "Video_Download_Success";
        public static final String EVENTLABEL_VIDEO_DOWNLOAD_FAIL = "Video_Download_Fail";

        //Property
        public static final String PROPERTY_URL = "url";
        public static final String PROPERTY_SIZE = "size";


    }

    /**
     * Synchronized so concurrent first calls probe only once. Throwable is caught because a
     * missing class can surface as an Error such as NoClassDefFoundError, not only as
     * ClassNotFoundException.
     */
    private static synchronized void checkInit() {
        if (!isInited) {

            try {
                Class.forName("com.ut.mini.UTAnalytics");
                sUTMiniEnable = true;
            } catch (Throwable e) {
                Log.i(TAG, "UTAnalytics not found e=" + e.getMessage());
                sUTMiniEnable = false;
            }

            try {
                Class.forName("com.taobao.statistic.TBS");
                sUTEnable = true;
            } catch (Throwable e) {
                Log.i(TAG, "TBS not found e=" + e.getMessage());
                sUTEnable = false;
            }

            isInited = true;
        }
    }

    /**
     * Builds a custom hit with the given duration and page; the single property is added only when
     * both key and value are non-null, so a null in either sends the event without it.
     */
    public static void commitEvent(String eventLabel, String page, long duration, String key, String value) {
        if (Config.CURRENT_TYPE != 0) {
            return;
        }
        checkInit();
        if (sUTMiniEnable) {
            UTHitBuilders.UTCustomHitBuilder lHitBuilder = new UTHitBuilders.UTCustomHitBuilder(eventLabel);
            lHitBuilder.setDurationOnEvent(duration);
            lHitBuilder.setEventPage(page);
            if (key != null && value != null) {
                lHitBuilder.setProperty(key, value);
            }
            UTAnalytics.getInstance().getDefaultTracker().send(lHitBuilder.build());
        }
    }

    /**
     * checkInit runs only under CURRENT_TYPE 0. With any other type the flags keep their last
     * values, which are false if no earlier call probed, so nothing is sent.
     */
    public static void pageAppear(Activity activity) {
        if (Config.CURRENT_TYPE == 0) {
            checkInit();
        }
        if (sUTMiniEnable) {
            UTPageHitHelper.getInstance().pageAppear(activity);
        }
    }

    public static void pageDisappear(Activity activity) {
        if (Config.CURRENT_TYPE == 0) {
            checkInit();
        }
        if (sUTMiniEnable) {
            UTPageHitHelper.getInstance().pageDisAppear(activity);
        }
    }

    /**
     * Strips a trailing "activity" in any letter case by dropping its 8 characters, so
     * VideoRecordActivity gives VideoRecord; null input gives null.
     */
    public static String getActivityPageName(Activity aActivity) {
        if (aActivity != null) {
            String lActivityName = aActivity.getClass().getSimpleName();
            if (lActivityName != null && lActivityName.toLowerCase().endsWith("activity")) {
                lActivityName = lActivityName.substring(0, lActivityName.length() - 8);
            }
            return lActivityName;
        }
        return null;
    }




    public static void commitClick(String pageName, String eventLabel) {
        if (Config.CURRENT_TYPE != 0) {
            return;
        }
        checkInit();
        if (sUTEnable) {
            TBS.Adv.ctrlClicked(pageName, CT.Button, eventLabel);
        }
    }

    /**
     * Properties is a Hashtable and rejects null values, which is why an empty or null tag or msg
     * is stored as an empty string. The crash field is the throwable's message plus its stack
     * trace; without a throwable, a fresh RuntimeException supplies the caller's stack, so every
     * error log records where it was raised.
     */
    private static void addLogTrack(String utLabel, String tag, String msg, Throwable tr) {
        if (Config.CURRENT_TYPE != 0) {
            return;
        }
        checkInit();
        if (sUTEnable) {
            Properties p = new Properties();
            if (TextUtils.isEmpty(tag)) {
                p.put("tag", "");
            } else {
                p.put("tag", tag);
            }
            if (TextUtils.isEmpty(msg)) {
                p.put("msg", "");
            } else {
                p.put("msg", msg);
            }
            String crashInfo = "";
            if (tr != null && tr.getMessage() != null) {
                crashInfo = tr.getMessage();
            }
            if (tr != null) {
                crashInfo += (" " + Log.getStackTraceString(tr));
            } else {
                crashInfo += Log.getStackTraceString(new RuntimeException("callstack"));
            }
            p.put("crash", crashInfo);
            TBS.Ext.commitEvent(utLabel, p);
        }
    }

    /**
     * Sends under the ErrorLog label; this type check repeats the one inside addLogTrack.
     */
    public static void addErrorTrack(String tag, String msg, Throwable tr) {
        if (Config.CURRENT_TYPE != 0) {
            return;
        }
        addLogTrack("ErrorLog", tag, msg, tr);
    }
}
