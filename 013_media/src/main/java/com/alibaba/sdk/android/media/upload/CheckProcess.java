/*
 * Runs the pre-upload checks in order: network connection, options, and then either the file or
 * the in-memory data depending on the task type. Each failed check passes its message to
 * task.onUploadFailed and stops the chain, so only the first failure is reported. The network
 * check passes false as the second argument and the other checks pass true.
 */
package com.alibaba.sdk.android.media.upload;

import com.alibaba.sdk.android.media.utils.IoUtils;
import com.alibaba.sdk.android.media.utils.NetUtils;

final class CheckProcess {

    public static boolean check(UploadTaskImpl task) {
        boolean ok = cheeckNetWork(task) && checkOptions(task);
        if (!ok) {
            return false;
        }

        // type 0 表示文件上传，否则为数据上传
        if (task.type == UploadInfo.TYPE_FILE) {
            ok = checkFile(task);
        } else {
            ok = checkData(task);
        }
        return ok;
    }

    private static boolean checkOptions(UploadTaskImpl task) {
        String reason = null;
        // A blockSize of 99 fails and 100 passes.
        if (task.uploadOptions.blockSize < 100) {
            reason = " options blockSize cannot be <= 100 ";
            task.onUploadFailed(reason, true);
            return false;
        }
        return true;
    }


    private static boolean cheeckNetWork(UploadTaskImpl task) {
        if (!NetUtils.isConnection()) {
            task.onUploadFailed(" network is not connected", false);
            return false;
        }
        return true;
    }


    private static boolean checkFile(UploadTaskImpl task) {
        if (IoUtils.isBlankFile(task.getFile())) {
            task.onUploadFailed("file is not exists or is not file or is empty", true);
            return false;
        }
        return true;
    }

    private static boolean checkData(UploadTaskImpl task) {
        // Null and zero-length arrays are both rejected.
        if (task.data == null || task.data.length == 0) {
            task.onUploadFailed("data cannot be empty", true);
            return false;
        }
        return true;
    }


}
