package com.taobao.av.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.taobao.taorecorder.R;

public class PermissionUtils {
    final static int REQUEST_CODE_ASK_WRITE_SD_CARD_PERMISSIONS = 123;
    final static int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS = 124;
    final static int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 125;

    /**
     * Runtime requests happen only on API 23+. Audio and storage are requested separately, each
     * under its own request code.
     */
    public static void checkPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readAudioPermission = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (readAudioPermission != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS);
            }
            int writeSDCardPermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeSDCardPermission != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_WRITE_SD_CARD_PERMISSIONS);
            }
        }
    }

    /**
     * Only the first grant result is checked. An empty result, as when the request is cancelled,
     * shows no message.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_WRITE_SD_CARD_PERMISSIONS :
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, activity.getString(R.string.taorecorder_write_sdcard_permission_deny),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS :
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, activity.getString(R.string.taorecorder_audio_permission_deny),
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
