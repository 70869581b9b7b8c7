package com.alibaba.sdk.android.logger;

/** A tagged log. */
public interface ILog {

    void d(String msg);

    void w(String msg, Throwable t);
}
