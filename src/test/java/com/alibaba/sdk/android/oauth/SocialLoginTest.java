/*
 * Robolectric test that signs in through the OAuth wrapper against local servers. It checks that
 * the session's user becomes the SDK's "system" userId and that a session id exists. It then sets
 * a revoked access token as a global property and expects the next sign-in to be refused.
 */
package com.alibaba.sdk.android.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.model.Session;
import com.alibaba.sdk.android.openaccount.callback.LoginCallback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    /**
     * Keeps the outcome as a string prefixed with user: or failed:. The field is volatile so the
     * polling thread sees a value written by the callback.
     */
    static class Outcome implements LoginCallback {
        volatile String result;

        @Override
        public void onSuccess(Session session) {
            result = "user:" + session.getUserId();
        }

        @Override
        public void onFailure(int code, String message) {
            result = "failed:" + message;
        }

        String await() throws InterruptedException {
            // Idles the main looper so posted callbacks run, for up to 500 × 10 ms ≈ 5 s. Returns
            // null on timeout.
            for (int i = 0; i < 500 && result == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            return result;
        }
    }

    @Test
    public void aSinaSignInBecomesTheKernelsSessionAndARevokedTokenIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppCredential sina = new AppCredential();
        sina.appKey = "3921700954";
        Outcome outcome = new Outcome();
        // Sign-in type 3 is looked up in the map and resolves to this credential's appKey.
        UmengServiceWrapper.INSTANCE.doOauth(activity, outcome, 3, Collections.singletonMap(3, sina));
        String result = outcome.await();
        assertTrue(result, result.startsWith("user:oauth"));
        assertEquals(result, "user:" + AlibabaSDK.getProperty("system", "userId"));
        assertNotNull(AlibabaSDK.getService(SessionService.class).getSId().data);

        // With this token set, the next doOauth fails with "authorization refused". A fresh
        // Outcome is needed because the old one already holds a result, and await would return it
        // at once.
        AlibabaSDK.setGlobalProperty("umeng.accessToken", "revoked");
        outcome = new Outcome();
        UmengServiceWrapper.INSTANCE.doOauth(activity, outcome, 3, Collections.singletonMap(3, sina));
        assertEquals("failed:authorization refused", outcome.await());
    }
}
