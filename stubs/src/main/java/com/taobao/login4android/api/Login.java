/*
 * Stand-in for the login SDK: a plain sign-in. There is no session until login() is called; it
 * then signs in the user that the settings name (login.userId).
 */
package com.taobao.login4android.api;

import com.alibaba.sdk.android.AlibabaSDK;

public class Login {

    private static volatile String userId;

    public static boolean checkSessionValid() {
        return userId != null;
    }

    public static void login(boolean showUI) {
        userId = AlibabaSDK.getGlobalProperty("login.userId");
    }

    public static String getUserId() {
        return userId;
    }
}
