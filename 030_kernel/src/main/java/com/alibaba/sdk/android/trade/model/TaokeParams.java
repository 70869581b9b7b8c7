package com.alibaba.sdk.android.trade.model;

/** The taoke (affiliate) parameters of a call. */
public class TaokeParams {

    public String pid;
    public String subPid;
    public String unionId;
}
