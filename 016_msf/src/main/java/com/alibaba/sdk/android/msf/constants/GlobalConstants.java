/*
 * Shared constants: file-category ids, key names, download types, activity request codes and
 * notification ids; classes implementing the interface inherit them as unqualified names.
 */
package com.alibaba.sdk.android.msf.constants;

public interface GlobalConstants {
    int COMMON_FILE = 1;
    int ALBUM_FILE = 2;
    int FILES_FILE = 3;
    int CACHE_FILE = 4;
    int MOVIES_FILE = 5;
    int SPLASH_ZIP_FILE = 6;

    String KEY_MD5 = "md5";
    String KEY_URL = "url";
    String KEY_NAME = "name";
    String KEY_MSG = "msg";

    String KEY_VERSION = "version";
    String KEY_DOWNLOAD_TYPE = "downloadType";
    String KEY_NOTIFY_ICON = "notifyIcon";
    String KEY_NOTIFY_TITLE = "notifyTitle";

    int DOWNLOAD_TYPE_NEW_VERSION = 1;
    int DOWNLOAD_TYPE_CANCEL = 2;
    /**
     * 0x16 is 22 and 0x22 is 34, so the two request codes differ.
     */
    int REQUEST_CODE_TO_NEW_APK = 0x16;
    int REQUEST_CODE_TO_PUSH = 0x22;

    int NOTIFICATION_ID_PUSH_1 = 1;
    int NOTIFICATION_ID_PUSH_2 = 2;
    int NOTIFICATION_ID_PUSH_3 = 3;
    int NOTIFICATION_ID_PUSH_4 = 4;
    int NOTIFICATION_ID_PUSH_5 = 5;
    /**
     * Kept distinct from the push notification ids 1 to 5.
     */
    int NOTIFICATION_ID_FOR_DOWNLOAD = 100;
}
