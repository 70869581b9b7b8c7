/*
 * Translates a numeric AMap location error code into one of six local codes (OK and 10 to 14) with
 * a matching message, which TMLocation.toJSONData writes as "code" and "msg". The no-argument
 * constructor starts at TIMEOUT. The int constructor maps the code first and then picks the
 * message.
 */
package com.alibaba.sdk.android.msf.common.location;

public class TMLocationStatus {

    public static final int OK = 0;
    public static final int TIMEOUT = 10;
    public static final int SIGN_ERROR = 11;
    public static final int IO_EXCEPTION = 12;
    public static final int OTHER_EXCEPTION = 13;
    public static final int UNKNOWN_ERROR = 14;

    public static final String MSG_OK = "定位成功";
    public static final String MSG_TIMEOUT = "定位超时";
    public static final String MSG_SIGN_ERROR = "签名错误";
    public static final String MSG_IO_ERROR = "IO错误";
    public static final String MSG_OTHNER_EXCE = "其他异常";
    public static final String MSG_UNKNOWN = "未知错误";

    public int mErrorCode;
    public String mErrorMessage;

    /**
     * 构造函数
     */
    public TMLocationStatus() {
        // A status built without a code reports a timeout.
        mErrorCode = TIMEOUT;
        mErrorMessage = MSG_TIMEOUT;
    }

    /**
     * 构造函数
     *
     * @param originCode
     */
    public TMLocationStatus(int originCode) {
        mErrorCode = mappingAMapCode(originCode);
        // mappingAMapCode only returns the six constants above, so exactly one branch sets
        // mErrorMessage. For example 23 maps to TIMEOUT (10) and gets MSG_TIMEOUT, while 99 maps
        // to UNKNOWN_ERROR (14) and gets MSG_UNKNOWN.
        if (mErrorCode == OK){
            mErrorMessage = MSG_OK;
        } else if (mErrorCode == TIMEOUT){
                mErrorMessage = MSG_TIMEOUT;
        } else if (mErrorCode == SIGN_ERROR){
            mErrorMessage = MSG_SIGN_ERROR;
        } else if (mErrorCode == IO_EXCEPTION){
            mErrorMessage = MSG_IO_ERROR;
        } else if (mErrorCode == OTHER_EXCEPTION){
            mErrorMessage = MSG_OTHNER_EXCE;
        } else if (mErrorCode == UNKNOWN_ERROR) {
            mErrorMessage = MSG_UNKNOWN;
        }
    }


    // 将高德定位错误码映射为本类的错误码
    private int mappingAMapCode(int auro_navi_code){
        int errorCode = UNKNOWN_ERROR;
        // 22 and 24 through 30 all collapse to OTHER_EXCEPTION. Any code not listed, including
        // negatives, falls to default and becomes UNKNOWN_ERROR, the same result as 31.
        switch (auro_navi_code){
            case 0:
                errorCode=OK;
                break;
            case 21:
                errorCode=IO_EXCEPTION;
                break;
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                errorCode=OTHER_EXCEPTION;
                break;
            case 23:
                errorCode=TIMEOUT;
                break;
            case 31:
                errorCode=UNKNOWN_ERROR;
                break;
            case 32:
                errorCode=SIGN_ERROR;
                break;
            default:
                errorCode=UNKNOWN_ERROR;
                break;
        }
        return errorCode;
    }


}
