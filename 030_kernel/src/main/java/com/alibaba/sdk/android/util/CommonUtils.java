package com.alibaba.sdk.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.executor.ExecutorService;

/** Helpers the plug-ins share. */
public class CommonUtils {

    /** Shows the system exception message as a toast, on the UI thread. */
    public static void toastSystemException() {
        final Context context = AlibabaSDK.getAppContext().getAndroidContext();
        AlibabaSDK.getService(ExecutorService.class).postUITask(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, ResultCode.SYSTEM_EXCEPTION.message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 1 when this process is the application's default one (named after its package), else 0. */
    public static int isApplicationDefaultProcess() {
        Context context = AlibabaSDK.getAppContext().getAndroidContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.pid == Process.myPid()) {
                    return context.getPackageName().equals(process.processName) ? 1 : 0;
                }
            }
        }
        return 0;
    }
}
