/*
 * Uploads the local photos of a verification request one by one, then sends the request itself.
 * Each picture is compressed, Base64-encoded and uploaded, and the returned URL is appended to the
 * DTO's image URL list. On the first failed upload the task reports that failure and stops.
 * Otherwise it calls identify, and on success records the verify flag and the photo file paths in
 * PrivateGlobal. Every outcome reaches the caller as one handler message whose obj is the
 * ResultSdk, while the task's own result is always null.
 */
package com.alibaba.sdk.android.msf.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.msf.common.util.BitmapUtil;
import com.alibaba.sdk.android.msf.common.util.UriUtil;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.model.VerifyModel;

import java.util.ArrayList;
import java.util.List;

public class VerifyAsyncTask extends AsyncTask<MsfIdentifyDTO, MsfIdentifyDTO, String> {

    private Handler handler;

    private BaseActivity activity;

    private String TAG = VerifyAsyncTask.class.getName();

    /**
     * The what code stamped on every message this task sends, so the receiving handler can tell
     * this result apart from others.
     */
    private int message = 0;

    public VerifyAsyncTask(BaseActivity activity, Handler handler, int message) {
        this.handler = handler;
        this.message = message;
        this.activity = activity;
    }

    @Override
    protected String doInBackground(MsfIdentifyDTO... midtos) {
        // Stays null when no DTO is passed, so the final message then carries a null obj.
        ResultSdk<String> rs = null;
        if (midtos != null && midtos.length > 0) {
            MsfIdentifyDTO midto = midtos[0];
            List<Uri> ulist = midto.noJsonLocalimgs();
            List<String> imgpath = new ArrayList<String>();
            for (Uri uri : ulist) {
                // The path is collected before the upload, but it is only persisted after identify
                // succeeds.
                imgpath.add(UriUtil.getRealFilePath(activity, uri));
                byte[] btyes = BitmapUtil.compIns(activity, uri);
                rs = VerifyModel.getInstance().uploadPic(Base64.encodeToString(btyes, Base64.DEFAULT));
                // URLs uploaded before a failure stay in the DTO's list, but identify is never
                // called for them.
                if (rs.isSuccess()) {
                    midto.getImgUrls().add(rs.getObject());
                } else {
                    Message msg = new Message();
                    msg.what = message;
                    msg.obj = rs;
                    handler.sendMessage(msg);
                    return null;
                }
            }
            // By now the DTO's image URL list holds one uploaded URL per local picture, in grid
            // order.
            rs = VerifyModel.getInstance().identify(midto);
            if (rs.isSuccess()) {
                PrivateGlobal.setVerifysuccess(rs.isSuccess(), activity);
                // Stored as pretty-printed JSON, which back() later copies into
                // ResultToPartner.imgpath.
                PrivateGlobal.setImgpathjson(JSON.toJSONString(imgpath, true), activity);
            }

        }
        Message msg = new Message();
        msg.what = message;
        msg.obj = rs;
        handler.sendMessage(msg);
        return null;
    }
}
