package com.alibaba.sdk.android.media.core;

/**
 * The media SDK's settings as the uploader, HttpUtils and the time sync read them: the very
 * fields of media Config (inherited, so one value each: a change on either name is seen on both).
 */
public final class Config extends com.alibaba.sdk.android.media.Config {

    private Config() {
    }
}
