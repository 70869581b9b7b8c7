package com.taobao.av.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.taobao.taorecorder.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    final static int REQUEST_CODE_ASK_WRITE_SD_CARD_PERMISSIONS = 123;
    final static int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS = 124;
    final static int REQUEST_CODE_ASK_CAMERA_PERMISSIONS = 125;

    /**
     * Runtime requests happen only on API 23+. The missing ones of audio and storage are asked for
     * in one request, because Android cancels a second request made while the first is pending.
     */
    public static void checkPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missing = new ArrayList<String>();
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.RECORD_AUDIO);
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!missing.isEmpty()) {
                activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS);
            }
        }
    }

    /**
     * Each refused permission shows its own message. An empty result, as when the request is
     * cancelled, shows no message.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS && requestCode != REQUEST_CODE_ASK_WRITE_SD_CARD_PERMISSIONS) {
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                Toast.makeText(activity, activity.getString(R.string.taorecorder_write_sdcard_permission_deny),
                        Toast.LENGTH_LONG).show();
            } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                Toast.makeText(activity, activity.getString(R.string.taorecorder_audio_permission_deny),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
