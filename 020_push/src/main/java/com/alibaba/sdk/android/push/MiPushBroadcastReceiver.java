/*
 * Bridges MiPush SDK receiver callbacks into Agoo. On a command result, the first command argument
 * is taken as the registration id and reported through a "mipushId_report" command intent handled
 * by a new AgooReceiverImpl. On a pass-through message, the content is re-encoded as UTF-8 bytes
 * and fed to a new AgooFactory with the source "xiaomi".
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.android.agoo.control.AgooFactory;
import org.android.agoo.control.AgooReceiverImpl;
import org.android.agoo.intent.IntentUtil;

/**
 * MiPush的广播接收器，将MiPush的注册结果和消息转交给Agoo处理。
 */
public class MiPushBroadcastReceiver extends PushMessageReceiver {
    public static final String TAG = "MPS:MiPushReceiver";

    static AmsLogger logger = AmsLogger.getLogger(TAG);


    private AgooFactory agooFactory;
    private AgooReceiverImpl agooImpl;

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        // message.toString() is called directly, so this callback expects a non-null message.
        logger.d("MiPushBroadcastReceiver onCommandResult...........message="+message.toString());
        List<String> regIdList = message.getCommandArguments();
        String regId = null;
        if (regIdList != null && !regIdList.isEmpty()) {
            regId = regIdList.get(0);
        }
        // A null list, an empty list, a null first element and an empty first element all land
        // here. For example, arguments [""] give regId "", so only the error is logged and nothing
        // is reported.
        if (regIdList == null || regIdList.isEmpty() || regId == null || regId.length() == 0) {
            logger.e("MiPushBroadcastReceiver onCommandResult,regId=null");
        } else {
            Intent intent = IntentUtil.createThirdpushComandIntent(context, "mipushId_report");
            intent.putExtra("thirdPushId", regId);
            logger.d("report mipushId intent begin...");
            agooImpl = new AgooReceiverImpl();
            agooImpl.init(context);
            // The report is handled on this callback's thread before the success line is logged.
            agooImpl.onHandleIntent(intent);
            logger.i("[AMS]XiaoMi register success. regid=" + regId);
        }
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        try {
            agooFactory = new AgooFactory();
            agooFactory.init(context, null, null);
            String msg = message.getContent();
            logger.i("[AMS]onReceiveMessage,msg="+msg);
            // A null content makes getBytes throw inside the try, so the message is only logged as
            // an error and never reaches Agoo.
            byte[] msgData = msg.getBytes("UTF-8");
            agooFactory.msgRecevie(msgData,"xiaomi");
        } catch (Throwable e) {
            logger.e("xiaomi onReceive error="+e);
        }
    }


}
