/*
 * Connects hot-patch checking to the initialization request flow. It sends the installed patch
 * list under the "hotpatch" parameter, reads the "patch" response value and passes it to the
 * singleton patch manager on a background task. Request errors stop the manager's alarm.
 */
package com.alibaba.sdk.android.hotpatch;

import android.util.Log;

import com.alibaba.sdk.android.hotpatch.task.TaskExecutor;
import com.alibaba.sdk.android.hotpatch.impl.HotPatchManagerImpl;
import com.alibaba.sdk.android.initialization.InitializationHandler;

import org.json.JSONObject;

/**
 * 热修复的初始化句柄
 */
public final class HotPatchInitializationHandler implements InitializationHandler<Void> {

    private boolean queryRequired = true;

    public HotPatchInitializationHandler(boolean queryRequired) {
        this.queryRequired = queryRequired;
    }

    @Override
    public int getRequestRequirement() {
        // 如果设置查询，但当前不需要查询，则不进行查询
        if (queryRequired && !HotPatchManagerImpl.INSTANCE.isHotPatchQueryRequired()) {
            // With queryRequired true and the manager reporting no query needed, this gives 3;
            // queryRequired false always gives 1, whatever the manager state.
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public Object createRequestParameters() {
        return HotPatchManagerImpl.INSTANCE.getInstalledPatchList();
    }

    @Override
    public String getRequestParameterKey() {
        return "hotpatch";
    }

    @Override
    public String getResponseValueKey() {
        return "patch";
    }

    @Override
    public int getRequestServiceType() {
        return 1;
    }

    @Override
    public void handleResponseError(int errorCode, String errorMsg) {
        // Every error stops the alarm; the code and message are not used.
        HotPatchManagerImpl.INSTANCE.stopAlarm();
    }

    @Override
    public Object handleResponseValue(JSONObject jsonObject) {
        // A null response is only logged, and the manager is not notified.
        if (jsonObject == null) {
            Log.e("hotpatch", "No hotpatch response");
            return null;
        }
        // 异步处理
        final JSONObject response = jsonObject;
        // The response is handled off the calling thread, so this method returns null at once, and
        // exceptions from the manager are swallowed and never reach the caller.
        TaskExecutor.execute(new Runnable() {
            public final void run() {
                try {
                    HotPatchManagerImpl.INSTANCE.onHotPatchUpdateResponse(response);
                } catch (Exception e) {
                    // 忽略异常
                }
            }
        });
        return null;
    }

}
