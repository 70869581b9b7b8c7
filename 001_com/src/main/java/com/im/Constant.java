/*
 * Integer type codes compared against the current type, plus a suffix that is appended to log
 * tags.
 */
package com.im;

public class Constant {
    public static final int WANGXIN_TYPE = 0;
    public static final int SHOUTAO_TYPE = 1;
    public static final int OPENIM_TYPE = 2;

    public static final String TAG_SHORT_VIDEO = "@sv";
}
