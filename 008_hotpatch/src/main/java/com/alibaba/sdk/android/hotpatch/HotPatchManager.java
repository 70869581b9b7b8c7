package com.alibaba.sdk.android.hotpatch;

import com.alibaba.sdk.android.app.AppContext;

/** Queries, downloads and loads the app's hot patches. */
public interface HotPatchManager {

    /** Told when a patch response has been worked through. */
    interface QueryListener {
        void onQueryCompleted();
    }

    void init(AppContext appContext);

    /** Loads the saved patches of priority pri. */
    void apply(String pri);

    void startAlarm();

    void stopAlarm();

    void setHotPatchQueryListener(QueryListener listener);
}
