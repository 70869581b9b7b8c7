/* Stand-in for the social login SDK: the social platforms. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, SINA, WEIXIN
}
