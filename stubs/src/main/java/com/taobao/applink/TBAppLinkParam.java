/* Stand-in for the AppLink SDK: the app's parameters for every jump. */
package com.taobao.applink;

public class TBAppLinkParam {

    public String mAppKey;
    public String mBackUrl;
    public String mPid;
    public String mTag;
    public String mSource;
    public String mUtdid;
    public String mTTID;

    public TBAppLinkParam(String appKey, String backUrl, String pid, String tag) {
        mAppKey = appKey;
        mBackUrl = backUrl;
        mPid = pid;
        mTag = tag;
    }

    public void setPid(String pid) {
        mPid = pid;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setUtdid(String utdid) {
        mUtdid = utdid;
    }

    public void setTTID(String ttid) {
        mTTID = ttid;
    }
}
