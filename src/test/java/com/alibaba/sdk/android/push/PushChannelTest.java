/*
 * Checks that push registration for two device brands, and one pushed message, each end up in the
 * "agoo" shared preferences, which this test reads as the channel. Each brand is chosen by writing
 * Build.BRAND through reflection before its register call. Each registration runs off the main
 * thread, so await polls the channel until the report key appears. The reported value is then
 * compared with what that register stored in its own preferences. Last, a RECEIVE_MESSAGE
 * broadcast carrying a MiPushMessage must show up as the first entry of the channel's "messages"
 * JSON array.
 */
package com.alibaba.sdk.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {

    @Test
    public void xiaomiAndHuaweiTokensAndAXiaomiMessageReachTheChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences channel = app.getSharedPreferences("agoo", 0);
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
        // With only the brand set, checkDevice still returns false; the xmsf package is installed
        // in the shadow package manager below, before register is called.
        assertFalse(MiPushRegister.checkDevice(app));
        PackageInfo xmsf = new PackageInfo();
        xmsf.packageName = "com.xiaomi.xmsf";
        xmsf.versionCode = 105;
        xmsf.applicationInfo = new ApplicationInfo();
        xmsf.applicationInfo.packageName = xmsf.packageName;
        shadowOf(app.getPackageManager()).installPackage(xmsf);
        MiPushRegister.register(app, "2882303761517", "5601755");
        String regId = await(channel, "mipushId_report");
        // The reported id must equal the one kept in the "mipush" preferences under the key
        // "appId/appKey", here "2882303761517/5601755".
        assertEquals(app.getSharedPreferences("mipush", 0).getString("2882303761517/5601755", null), regId);

        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
        HuaWeiRegister.register(app);
        String token = await(channel, "huaweipushId_report");
        assertEquals(app.getSharedPreferences("huaweipush", 0).getString("token", null), token);

        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"title\":\"hello\"}");
        // setPackage limits delivery to this app's own receivers, and the message travels as the
        // "key_message" extra.
        app.sendBroadcast(new Intent(PushMessageReceiver.RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra("key_message", message));
        // The "messages" value is a JSON array; only its first entry is checked, for its source
        // and its body.
        JSONArray messages = new JSONArray(await(channel, "messages"));
        assertEquals("xiaomi", messages.getJSONObject(0).getString("source"));
        assertEquals("{\"title\":\"hello\"}", messages.getJSONObject(0).getString("body"));
    }

    /** The channel's value for key, once the registration thread and the broadcast have run. */
    private static String await(SharedPreferences channel, String key) throws InterruptedException {
        // Polls at most 250 times with a 20 ms sleep, so about 5 seconds, idling the main looper
        // on each pass so that posted broadcasts and handler work get to run.
        for (int i = 0; i < 250 && channel.getString(key, null) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails with the key as the message if the value never arrived.
        assertNotNull(key, channel.getString(key, null));
        return channel.getString(key, null);
    }
}
