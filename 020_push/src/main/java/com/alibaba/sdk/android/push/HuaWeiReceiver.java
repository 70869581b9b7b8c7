/*
 * Receives callbacks from the Huawei push agent and forwards them to Agoo. Message bytes go to a
 * newly initialized AgooFactory tagged with the source "huawei", and then a PING service intent is
 * sent. A registration token is wrapped in a "huaweipushId_report" command intent and handled by a
 * new AgooReceiverImpl. Each callback creates its Agoo object before using it, and any Throwable
 * is logged and swallowed, so failures never reach the push agent.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.huawei.android.pushagent.PushReceiver;

import org.android.agoo.control.AgooFactory;
import org.android.agoo.control.AgooReceiverImpl;
import org.android.agoo.intent.IntentUtil;

/**
 * 接收华为推送消息的类
 */
public class HuaWeiReceiver extends PushReceiver {
    public static final String TAG = "MPS:HuaWeiReceiver";

    static AmsLogger logger = AmsLogger.getLogger(TAG);


    private AgooFactory agooFactory;
    private AgooReceiverImpl agooImpl;


    @SuppressWarnings("unused")
    @Override
    public void onPushMsg(Context context, byte[] msg,String extra) {
        try {
            // Decoding as UTF-8 only feeds the log line; the raw bytes, not this string, are what
            // Agoo receives below.
            String msgContent = new String(msg,"UTF-8");
            logger.i("[AMS]HuaWeiReceiver,content=" + msgContent);
            //收到消息进行处理
            agooFactory = new AgooFactory();
            agooFactory.init(context, null, null);
            agooFactory.msgRecevie(msg,"huawei");
            //发送PING
            Intent intent = new Intent();
            // After the message is handed off, an explicit service intent with a fixed package and
            // class carries the PING action, with its source extra set to "huawei-bundle".
            intent.setAction("org.agoo.android.intent.action.PING_V4");
            intent.setClassName("com.taobao.taobao","com.taobao.accs.ChannelService");
            intent.putExtra("source","huawei-bundle");
            context.startService(intent);
            logger.d("HuaWeiReceiver onReceive end");
        } catch (Throwable e) {
            logger.e("HuaWeiReceiver,onPushMsg error",e);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onToken(Context context, String token) {
        try {
            String content = "huawei register success，token = " + token;
            logger.i("[AMS]" + content);
            // The token travels as the thirdPushId extra and is processed synchronously by calling
            // onHandleIntent on a freshly initialized receiver implementation.
            Intent intent = IntentUtil.createThirdpushComandIntent(context, "huaweipushId_report");
            intent.putExtra("thirdPushId",token);
            logger.d("report huaweiPushId intent...");
            agooImpl = new AgooReceiverImpl();
            agooImpl.init(context);
            agooImpl.onHandleIntent(intent);
        } catch (Throwable e) {
            logger.e("HuaWeiReceiver,onToken error,e=",e);
        }
    }
}
