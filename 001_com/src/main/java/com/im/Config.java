package com.im;

/**
 * Which IM client the short-video screens serve (Constant.WANGXIN_TYPE, SHOUTAO_TYPE or
 * OPENIM_TYPE), read at run time, and whether they log.
 */
public class Config {

    public static int CURRENT_TYPE = Constant.SHOUTAO_TYPE;

    public static boolean IS_DEBUG = false;

    public static boolean isDebug() {
        return IS_DEBUG;
    }
}
