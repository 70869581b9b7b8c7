/*
 * Public entry point of the network monitor. getInstance always returns the one implementation
 * object created by NetworkMonitorManagerImpl. The abstract methods cover initialisation, logger
 * registration, and runtime changes to the report host, the HTTP switch and the user nickname.
 * Config is a fluent builder: each setter stores one value and returns the same object, so calls
 * can be chained before the object is passed to init.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.app.Application;

import com.alibaba.sdk.android.networkmonitor.utils.Logger;

/**
 * 网络监控Manager。
 */
public abstract class NetworkMonitorManager {

    /**
     * 获取网络监控的Manager。
     */
    public static NetworkMonitorManager getInstance() {
        // Returns the eagerly created static field of the implementation class, so every caller
        // shares one manager and one state.
        return NetworkMonitorManagerImpl.instance;
    }


    /**
     * 初始化网络监控。
     *
     * @param config 用于初始化网络监控的参数。
     */
    public abstract void init(Config config);

    /**
     * 添加日志记录器。
     */
    public abstract void addLogger(Logger logger);

    /**
     * 移除日志记录器。
     */
    public abstract void removeLogger(Logger logger);

    /**
     * 修改用于接收网络监控数据的Host。
     *
     * @param host Host地址。
     */
    public abstract void changeHost(String host);

    /**
     * 修改是否使用Http发送网络数据。
     *
     * @param useHttp 是否使用Http发送网络数据。
     */
    public abstract void openHttp(boolean useHttp);

    /**
     * 刷新用户昵称。
     *
     * @param userNick 用户昵称。
     */
    public abstract void updateUserNick(String userNick);

    /**
     * 用于初始化网络监控的参数。
     */
    public static final class Config {
        /**
         * Fields are package-private so the implementation in this package reads them directly;
         * they have no getters.
         */
        Application application;
        String appId;
        String appKey;
        String appSecret;
        String appVersion;
        String channel;
        String userNick;
        /**
         * init rejects the whole Config when this, application, appId, appKey or appVersion is
         * missing or empty.
         */
        String rsaPublicKey;
        /**
         * Defaults to false; the implementation uses it only when openHttp was not called before
         * the sender is built.
         */
        boolean useHttp = false;
        /**
         * May stay null; the implementation then sets no filter host unless changeHost supplied
         * one.
         */
        String host;

        public Config context(Application application) {
            this.application = application;
            return this;
        }

        public Config appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Config appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Config appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Config appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Config channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Config userNick(String userNick) {
            this.userNick = userNick;
            return this;
        }

        public Config rsaPublicKey(String rsaPublicKey) {
            this.rsaPublicKey = rsaPublicKey;
            return this;
        }

        public Config useHttp(boolean useHttp) {
            this.useHttp = useHttp;
            return this;
        }

        public Config host(String host) {
            this.host = host;
            return this;
        }
    }
}
