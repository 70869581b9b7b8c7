/* Stand-in for the social login SDK: its listeners. */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.exception.SocializeException;

public final class SocializeListeners {

    private SocializeListeners() {
    }

    public interface UMAuthListener {
        void onStart(SHARE_MEDIA media);

        void onError(SocializeException e, SHARE_MEDIA media);

        void onComplete(Bundle values, SHARE_MEDIA media);

        void onCancel(SHARE_MEDIA media);
    }
}
