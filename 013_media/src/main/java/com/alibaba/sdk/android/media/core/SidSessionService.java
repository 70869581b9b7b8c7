/*
 * Hands out session ids while keeping two of them: currentSid, which expires 30 minutes after
 * creation, and nextSid, which expires after 60 minutes and is built on
 * MediaContext.executorService. When currentSid is within a minute of expiry, nextSid's id is
 * returned and both are rebuilt in the background. For example, for a pair made at T, currentSid
 * serves until T+29m and nextSid until T+59m. After that, a new current id is signed on the
 * calling thread.
 */
package com.alibaba.sdk.android.media.core;

public class SidSessionService {

    private static SidObject currentSid;
    private static SidObject nextSid;


    public static String getSid() {
        if (null == currentSid) {
            return createNewSid();
        } else if (currentSid.isValid()) {
            return currentSid.getSid();
        } else {
            if (nextSid.isValid()) {
                String tempSid = nextSid.getSid();
                asyncRefreshSid();
                return tempSid;
            } else {
                return createNewSid();
            }
        }
    }

    private static String createNewSid() {
        final String appKey = MediaContext.appKey;
        currentSid = new SidObject(appKey, ServerTimeFactory.getExpiration(1));

        Runnable nextSidTask = new Runnable() {
            @Override
            public void run() {
                nextSid = new SidObject(appKey, ServerTimeFactory.getExpiration(2));
                nextSid.getSid();
            }
        };
        MediaContext.executorService.execute(nextSidTask);
        return currentSid.getSid();
    }

    private static void asyncRefreshSid() {
        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                final String appKey = MediaContext.appKey;
                currentSid = new SidObject(appKey, ServerTimeFactory.getExpiration(1));
                nextSid = new SidObject(appKey, ServerTimeFactory.getExpiration(2));

                currentSid.getSid();
                nextSid.getSid();
            }
        };
        MediaContext.executorService.execute(refreshTask);
    }
}
