/*
 * Turns a notification-click intent into a callback for a subclass. The "body" extra is parsed as
 * a JSON object and flattened to a string map, whose title, content and type fields decide what is
 * passed to onMiPushSysNoticeOpened. Type 1 carries its extras as a nested JSON string under
 * "ext", type 2 passes an empty map, and any other type produces no callback. JSON and number
 * parse failures are logged and the callback is skipped.
 */
package com.alibaba.sdk.android.push;

import android.content.Intent;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.common.util.JSONUtils;
import com.taobao.agoo.BaseNotifyClickActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于处理MiPush系统通知的回调
 *
 * 通过继承该Activity和AndroidManifest中对应的Activity配置，来处理MiPush的打开通知事件
 */
public abstract class MiPushSystemNotificationActivity extends BaseNotifyClickActivity {
    final static String TAG = "MiPushSysNotice";
    static AmsLogger logger = AmsLogger.getLogger(TAG);

    @Override
    public void onMessage(Intent intent) {
        // 获取通知参数：
        String body = intent.getStringExtra("body");
        logger.i("[AMS]Receive notification, body: "+body);

        try {
            // 获得通过使用JSON传递的参数
            JSONObject obj = new JSONObject(body != null ? body : "");
            Map<String, String> map = JSONUtils.toMap(obj);
            // 获取标题、内容、参数
            String title = map.get("title");
            String content = map.get("content");
            // type must be present and be an integer string such as "1". Otherwise a
            // NumberFormatException is thrown, which is caught and logged below.
            int type = new Integer(map.get("type"));
            // 当type为1时，附加字段为扩展参数
            if(1 == type) {
                // 获得通过使用JSON传递的参数
                String extString = map.get("ext");
                // As with body, a missing ext yields a JSONException, so no callback is made even
                // though title and content were already read.
                JSONObject extJObj = new JSONObject(extString != null ? extString : "");
                Map<String, String> extMap = JSONUtils.toMap(extJObj);

                onMiPushSysNoticeOpened(title,content,extMap);
            } else if(2 == type) {
                // For type 2, subclasses receive a non-null, empty map rather than null.
                Map<String, String> extMap = new HashMap<String, String>();
                onMiPushSysNoticeOpened(title,content,extMap);
            }
        } catch (JSONException e) {
            logger.e("Parse json error, "+ e);
        } catch (NumberFormatException e) {
            logger.e("Parse type error, "+ e);
        }
    }

    /**
     * MiPush的系统通知打开回调
     *
     * @param title 标题
     * @param content 内容
     * @param extraMap 扩展参数
     */
    protected abstract void onMiPushSysNoticeOpened(String title, String content, Map<String,String> extraMap);
}
