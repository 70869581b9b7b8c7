/*
 * Singleton implementation whose progress is tracked by an atomic state: 0 before init, 1 once a
 * valid init is accepted, 2 once the EmasSender exists. init validates the config and starts a
 * background thread that builds the sender and then refreshes the URL filter rules. It also
 * registers an app lifecycle observer that passes foreground and background timestamps to
 * ForegroundListeners. changeHost, openHttp and updateUserNick go straight to the sender and
 * FilterHandler at state 2. Before that they are stored in override fields, which initSender
 * prefers over the Config values. getEmasSender builds the sender on demand if it is asked for
 * before the thread finishes.
 */
package com.alibaba.sdk.android.networkmonitor;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.ha.protocol.lifecycle.AppLifecycleSubject;
import com.alibaba.ha.protocol.lifecycle.LifecycleObserver;
import com.alibaba.sdk.android.emas.EmasSender;
import com.alibaba.sdk.android.networkmonitor.filter.FilterHandler;
import com.alibaba.sdk.android.networkmonitor.utils.ForegroundListener;
import com.alibaba.sdk.android.networkmonitor.utils.Logger;
import com.alibaba.sdk.android.networkmonitor.utils.NetworkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络监控Manager。
 */
public class NetworkMonitorManagerImpl extends NetworkMonitorManager {
    /**
     * Created when the class loads; NetworkMonitorManager.getInstance returns this field.
     */
    static NetworkMonitorManagerImpl instance = new NetworkMonitorManagerImpl();


    private Context context;

    private Config config;
    private String userNick;
    /**
     * Boxed so that null means openHttp was never called, letting initSender fall back to
     * config.useHttp.
     */
    private Boolean httpEnabled;
    private String host;

    private EmasSender emasSender;
    private List<Logger> loggers;
    /**
     * Holds 0 before init, 1 after a valid init is accepted, and 2 after initSender has built the
     * sender and configured the filter.
     */
    private final AtomicInteger state = new AtomicInteger(0);
    /**
     * Copy-on-write, so a listener can be added while a lifecycle callback is iterating the list.
     */
    private List<ForegroundListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    /**
     * Shares the instance lock with the three change methods. A change therefore either lands in
     * the override fields before the build or sees state 2 afterwards. The null check makes the
     * background thread and getEmasSender build the sender only once.
     */
    private synchronized void initSender() {
        if (emasSender != null) {
            return;
        }
        // Each override wins over the Config value when it is non-null. For example,
        // changeHost("a") before the build with config.host "b" builds the sender with "a".
        EmasSender.Builder builder = new EmasSender.Builder()
                .context(config.application)
                .appId(config.appId)
                .appKey(config.appKey)
                .appVersion(config.appVersion)
                .channel(config.channel)
                .userNick(userNick == null ? config.userNick : userNick)
                .host(host == null ? config.host : host)
                .businessKey("61004_AliHANetwork");
        emasSender = builder
                .openHttp(httpEnabled == null ? config.useHttp : httpEnabled)
                .appSecret(config.appSecret)
                .build();
        // The URL filter rules are fetched from the same host and scheme as the reports go to.
        FilterHandler filter = FilterHandler.getInstance();
        // The filter host is set only when some host is known; otherwise FilterHandler keeps
        // whatever host it already has.
        if (host != null || config.host != null) {
            filter.setHost(host == null ? config.host : host);
        }
        filter.setUseHttp(httpEnabled == null ? config.useHttp : httpEnabled);
        // Set last, so the change methods route to emasSender only after it and the filter
        // settings exist.
        state.set(2);
    }

    @Override
    public void init(Config config) {
        // appSecret, channel, userNick and host are optional. A rejected config leaves the state
        // at 0, so init can be called again with corrected values.
        if (config.application == null
                || TextUtils.isEmpty(config.appId)
                || TextUtils.isEmpty(config.appKey)
                || TextUtils.isEmpty(config.appVersion)
                || TextUtils.isEmpty(config.rsaPublicKey)) {
            NetworkLog.warn("NetworkMonitorManager", "init network monitor failed. please check params.");
            return;
        }

        // Only the first valid call gets past this point; later calls return silently and their
        // Config is ignored.
        if (state.compareAndSet(0, 1)) {
            this.context = config.application.getApplicationContext();
            this.config = config;

            // The sender is built before the rules are updated, so FilterHandler already has its
            // host and scheme when it fetches.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    initSender();
                    FilterHandler.getInstance().updateRules(NetworkMonitorManagerImpl.this.config.appId, NetworkMonitorManagerImpl.this.config.appSecret);
                }
            });
            thread.start();

            AppLifecycleSubject.getInstance().addObserver(new LifecycleObserver() {
                // Listeners are called only when the active activity count is exactly 1 and the
                // total count is not 1. One elapsedRealtime timestamp is shared by all listeners.
                public void onForeground(Activity activity) {
                    // 首次启动应用时不回调。
                    if (AppLifecycleSubject.getInstance().getActiveActivityCount() == 1
                            && AppLifecycleSubject.getInstance().getTotalActivityCount() != 1
                            && lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
                        long timestamp = SystemClock.elapsedRealtime();
                        for (ForegroundListener listener : lifecycleListeners) {
                            listener.onForeground(timestamp);
                        }
                    }
                }

                // Unlike onForeground, this fires on every background callback with no
                // activity-count check.
                public void onBackground(Activity activity) {
                    if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
                        long timestamp = SystemClock.elapsedRealtime();
                        for (ForegroundListener listener : lifecycleListeners) {
                            listener.onBackground(timestamp);
                        }
                    }
                }
            });

            NetworkLog.debug("NetworkMonitorManager", "init network monitor success. version=1.6.0");
        }
    }

    /**
     * 检查是否初始化。
     *
     * @return 如果已经初始化，则返回true。否则，返回false。
     */
    public boolean isInitialized() {
        // True from state 1 onward, so it can report true while the sender is still being built.
        return state.get() > 0;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * 添加日志记录器。
     */
    @Override
    public void addLogger(Logger logger) {
        if (logger == null) {
            return;
        }
        // The list is created on first add; it is a plain list, so the same logger can be added
        // twice.
        if (this.loggers == null) {
            this.loggers = new ArrayList<>();
        }
        this.loggers.add(logger);
    }

    /**
     * 移除日志记录器。
     */
    @Override
    public void removeLogger(Logger logger) {
        if (logger == null) {
            return;
        }
        if (this.loggers == null) {
            return;
        }
        // Removes only the first equal occurrence of the logger.
        loggers.remove(logger);
    }

    public void addLifecycleListener(ForegroundListener listener) {
        // No null check here, unlike addLogger.
        lifecycleListeners.add(listener);
    }

    @Override
    public synchronized void changeHost(String host) {
        // Before state 2 the value is only remembered, and initSender applies it when it builds
        // the sender.
        if (state.get() == 2) {
            emasSender.changeHost(host);
            FilterHandler.getInstance().setHost(host);
        } else {
            this.host = host;
        }
    }

    @Override
    public synchronized void openHttp(boolean useHttp) {
        if (state.get() == 2) {
            emasSender.openHttp(useHttp);
            FilterHandler.getInstance().setUseHttp(useHttp);
        } else {
            this.httpEnabled = useHttp;
        }
    }

    @Override
    public synchronized void updateUserNick(String userNick) {
        if (state.get() == 2) {
            emasSender.setUserNick(userNick);
        } else {
            this.userNick = userNick;
        }
    }

    public List<Logger> getLoggers() {
        // Null until the first addLogger call.
        return this.loggers;
    }

    public EmasSender getEmasSender() {
        if (emasSender != null) {
            return emasSender;
        }
        // Builds the sender synchronously from the stored config, so it depends on init having
        // already stored one.
        initSender();
        return this.emasSender;
    }
}
