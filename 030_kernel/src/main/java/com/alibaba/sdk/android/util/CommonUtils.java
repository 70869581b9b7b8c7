package com.alibaba.sdk.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.task.InitWaitTask;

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

    /** Tells callback (when there is one) that the call failed, on the UI thread. */
    public static void onFailure(final FailureCallback callback, final int code, final String message) {
        if (callback == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onFailure(code, message);
        } else {
            AlibabaSDK.getService(ExecutorService.class).postUITask(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(code, message);
                }
            });
        }
    }

    public static void onFailure(FailureCallback callback, ResultCode resultCode) {
        onFailure(callback, resultCode.code, resultCode.message);
    }

    /** Runs an API call's work in the background through an InitWaitTask named name. */
    public static void startInitWaitTask(Activity activity, FailureCallback callback, Runnable runnable, String name) {
        new InitWaitTask(activity, callback, runnable, name).execute();
    }
}
