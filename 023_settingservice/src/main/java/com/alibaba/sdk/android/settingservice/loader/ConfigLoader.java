/*
 * Base for loaders that return SettingEntry maps keyed by service name, holding the app id, SDK id
 * and app secret for subclasses. The varargs loadConfigs turns its names into a set and delegates
 * to the abstract Set overload. The secret is not a constructor argument, so setAppSecret has to
 * run before loads that need it.
 */
package com.alibaba.sdk.android.settingservice.loader;

import android.content.Context;

import com.alibaba.sdk.android.settingservice.impl.SettingEntry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 配置加载器基类
 */
public abstract class ConfigLoader {

    protected String appId;
    /**
     * Not set by the constructor; stays null until setAppSecret is called.
     */
    protected String appSecret;
    protected String sdkId;

    public ConfigLoader(String appId, String sdkId) {
        this.appId = appId;
        this.sdkId = sdkId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * 加载指定的服务
     *
     * @param context 上下文
     * @param queries 要加载的服务名，为空时返回null
     * @return Map
     */
    public Map<String, SettingEntry> loadConfigs(Context context, String... queries) {
        // Null or zero-length varargs return null without reaching the subclass, and duplicates
        // such as ("a", "a") collapse to one set entry.
        if (queries != null && queries.length > 0) {
            Set<String> set = new HashSet<String>();
            Collections.addAll(set, queries);
            return loadConfigs(context, set);
        }
        return null;
    }

    /**
     * 加载指定的服务
     * @param context 上下文
     * @param queries 要加载的服务名
     * @return Map
     */
    public abstract Map<String, SettingEntry> loadConfigs(Context context, Set<String> queries);
}
