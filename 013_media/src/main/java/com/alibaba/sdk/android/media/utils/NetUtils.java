/*
 * Keeps a process-wide current NetState in a static field and notifies registered callbacks when
 * it changes. init creates one instance, which reads the state once and then listens to both
 * connectivity broadcasts and the telephony data-connection state. Each source calls the
 * synchronized setState, which ignores null and unchanged values. Until init runs, the state reads
 * NET_2G, which isConnection reports as connected.
 */
package com.alibaba.sdk.android.media.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final public class NetUtils {
    /**
     * Volatile so that getNetState sees updates made on broadcast and listener threads without
     * taking a lock.
     */
    private static volatile NetState mNetState = NetState.NET_2G;
    private final Context mContext;
    private final ConnectionChangeReceiver mBroadcastReceiver;
    private final TelephonyManager mTelephonyManager;
    /**
     * Copy-on-write so callbacks can be added while setState is iterating over them.
     */
    private final List<CallBack> mCallBacks = new CopyOnWriteArrayList<CallBack>();

    private static volatile NetUtils netUtils = null;
    private static final String TAG="NetUtils";

    public static void init(Context context) {
        // Double-checked against the volatile field so only one instance is created and
        // registered; a null context skips creation and leaves netUtils null.
        if (netUtils == null && context != null) {
            synchronized (NetUtils.class) {
                if (netUtils == null) {
                    netUtils = new NetUtils(context);
                    netUtils.register();
                }
            }
        }
    }

    /** The tracker, started for context first if it is not yet. */
    public static NetUtils getInstance(Context context) {
        init(context);
        return netUtils;
    }

    /** callBack hears each change of the state from now on. */
    public void register(CallBack callBack) {
        mCallBacks.add(callBack);
    }

    public interface CallBack {
        void onStateChanged(NetState state);
    }

    /** Keeps a state read (null: unknown, kept as it was) and tells the callbacks when it changed. */
    private static synchronized void setState(NetState state) {
        if (state != null && state != mNetState) {
            mNetState = state;
            // Callbacks run inside the class lock, on the thread that detected the change, so a
            // slow callback delays other state updates.
            for (CallBack callBack : netUtils.mCallBacks) {
                callBack.onStateChanged(state);
            }
        }
    }

    private NetUtils(Context context) {
        mContext = context.getApplicationContext();
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A null from NetConnection, which means the lookup failed, is stored as NET_NO.
        mNetState = NetConnection.getNetState(mContext);
        if (null == mNetState){
            mNetState = NetState.NET_NO;
        }
        mBroadcastReceiver = new ConnectionChangeReceiver();
    }

    public static boolean isConnection() {
        return mNetState != NetState.NET_NO ;
    }

    public static NetState getNetState() {
        return mNetState;
    }

    private void register() {
        try {
            registerTelephonyListen();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registration stops at the first failure: if the telephony listener throws, the
            // broadcast receiver is not registered either, and the error is only logged.
            mContext.registerReceiver(mBroadcastReceiver, filter);
        } catch (Throwable t) {
            MediaLog.e(TAG, t.toString());
        }
    }

    private void registerTelephonyListen() {
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // While on Wi-Fi, mobile data events are ignored so they cannot override the Wi-Fi
            // state; Wi-Fi changes arrive through the broadcast receiver.
            if (mNetState == NetState.NET_WIFI) {
                return;
            }

            switch (state) {
                case TelephonyManager.DATA_DISCONNECTED:
                case TelephonyManager.DATA_SUSPENDED:
                    setState(NetState.NET_NO);
                    break;
                case TelephonyManager.DATA_CONNECTED:
                case TelephonyManager.DATA_CONNECTING:
                    // A connected or connecting link re-reads the full state from
                    // ConnectivityManager instead of using networkType.
                    setState(NetConnection.getNetState(mContext));
                default:
                    break;
            }
        }
    };

    static class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast reads the state on a new thread, away from the receiver's main-thread
            // callback; the lock in setState orders the writes when these threads race.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (null != netUtils) {
                        setState(NetConnection.getNetState(netUtils.mContext));
                    }
                }}).start();

        }
    }


}
