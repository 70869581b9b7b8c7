package com.alibaba.sdk.android.media.imageloader;

/**
 * Options of one image load; the tag comes back from the task's getTag().
 */
public final class LoaderOptions {

    Object mTag;

    public static LoaderOptions createSimple() {
        return new LoaderOptions();
    }
}
