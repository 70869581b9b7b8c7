package com.alibaba.sdk.android.media.utils;

/**
 * One step applied to each item, e.g. to each file of a cache directory.
 */
public interface Process<T> {

    void perform(T item);
}
