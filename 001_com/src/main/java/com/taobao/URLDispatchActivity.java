/*
 * Lets the user pick a local MP4 video and, if it passes format, duration and size checks, opens
 * the publish page with it. The publish page's result is then relayed back to this activity's own
 * caller. onCreate checks permissions and opens the system content picker at once, and
 * onActivityResult handles both the picker's answer and the publish page's, told apart by request
 * code. A rejected file shows a toast and reopens the picker, while an answer with no data
 * finishes the activity.
 */
package com.taobao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.taobao.android.nav.Nav;
import com.taobao.av.util.Constants;
import com.taobao.av.util.MediaFileUtils;
import com.taobao.av.util.PermissionUtils;
import com.taobao.av.util.SystemUtil;
import com.taobao.av.util.UriUtils;
import com.taobao.taorecorder.R;

/**
 * 选择本地视频并跳转发布页
 */
public class URLDispatchActivity extends Activity {
    private static final String TAG = "URLDispatchActivity";
    /**
     * Request code that tells the picker's answer apart from the publish page's in
     * onActivityResult.
     */
    private static final int GET_LOCAL_VIDEO = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionUtils.checkPermission(this);
        getLocalVideo();
    }


    private void getLocalVideo() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a
        // stream, limited by MIME type to video/mp4.
        Intent localVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        localVideoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        localVideoIntent.setType("video/mp4");
        startActivityForResult(localVideoIntent, GET_LOCAL_VIDEO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent or URI covers a cancelled picker and also a publish page returning no
        // data; either way the activity finishes without setting a result.
        if (data == null || data.getData() == null) {
            finish();
        } else {

            if (SystemUtil.isApkDebugable()) {
                Log.d(TAG, "onActivityResult >>> requestCode:" + requestCode + ", resultCode:" + resultCode
                        + " ,source url: " + data.getData() + ", real path:" + MediaFileUtils.getVideoPath(this, data.getData()));
            }

            switch (requestCode) {
                case GET_LOCAL_VIDEO:
                    String tempPath = UriUtils.getPath(this, data.getData());
                    // An unresolved path finishes the activity.
                    if (TextUtils.isEmpty(tempPath)) {
                        finish();
                        return;
                    }
                    //视频格式
                    if (!tempPath.endsWith("mp4")) {
                        // The check is a case-sensitive suffix match on the resolved path, so a
                        // path ending in MP4 is rejected and the picker opens again.
                        showToast(getString(R.string.taorecorder_video_format_limit));
                        getLocalVideo();
                        return;
                    }
                    //时间长度（批准60s之内的视频）
                    int videoTimeMs = MediaFileUtils.getDuration(this, tempPath);
                    // The limit is inclusive: 60000 ms passes and 60001 ms is rejected.
                    if (videoTimeMs > 60 * 1000) {
                        if (SystemUtil.isApkDebugable()) {
                            Log.d(TAG, "onActivityResult >>> videoTime : " + videoTimeMs);
                        }
                        showToast(getString(R.string.taorecorder_video_time_limit));
                        getLocalVideo();
                        return;
                    }
                    //视频大小（20M之内）
                    long videoSize = MediaFileUtils.getVideoSize(this, data.getData());
                    // 20 * 1024 * 1024 is 20,971,520 bytes, and a file of exactly that size is
                    // accepted.
                    if (videoSize > 20 * 1024 * 1024) {
                        if (SystemUtil.isApkDebugable()) {
                            Log.d(TAG, "onActivityResult >>> videoSize : " + videoSize);
                        }
                        showToast(getString(R.string.taorecorder_video_size_limit));
                        getLocalVideo();
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.PUBLISH_TEMP_VIDEO_PATH, tempPath);
                    bundle.putString(Constants.PUBLISH_TITLE_KEY, "");

                    // The publish page reuses the encoded query of the URI that launched this
                    // activity, so the launching intent must carry data.
                    final String query = getIntent().getData().getEncodedQuery();
                    StringBuffer url = new StringBuffer("http://svideo.m.taobao.com/av/publisher.html");
                    url.append("?").append(query);
                    // The publish page's result is passed on to this activity's caller in the case below.
                    Nav.from(this).forResult(Constants.REQUEST_CODE_FOR_VIDEO_PUB_PRE).withExtras(bundle).toUri(url.toString());
                    break;
                case Constants.REQUEST_CODE_FOR_VIDEO_PUB_PRE:
                    // Forwards whatever code and data the publish page returned to this activity's
                    // caller.
                    setResult(resultCode, data);
                    finish();
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
