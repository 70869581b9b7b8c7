package com.alibaba.sdk.android.media.utils;

class NetUtils$ConnectionChangeReceiver$1 implements Runnable {
    final NetUtils.ConnectionChangeReceiver connectionChangeReceiver;

    NetUtils$ConnectionChangeReceiver$1(NetUtils.ConnectionChangeReceiver connectionChangeReceiver) {
        this.connectionChangeReceiver = connectionChangeReceiver;
    }

    public void run() {
        // A null result leaves NetUtils.mNetState unchanged, keeping the last known state.
        NetState state = NetConnection.getNetState(NetUtils.netUtils.mContext);
        if (state != null) {
            NetUtils.mNetState = state;
        }
    }
}
