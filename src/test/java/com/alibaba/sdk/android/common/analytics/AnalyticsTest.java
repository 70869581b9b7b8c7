/*
 * Sends one event through the analytics client to the local collector and checks the record the
 * collector stores. The client is built from the global appKey and appSecret, with HTTP enabled
 * and the "crash" business id. It is given a per-run nick, then the event is committed and
 * flushed. The test polls the collector's records for that nick and checks the fields the client
 * derived from the event and the business id.
 */
package com.alibaba.sdk.android.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.sdk.android.AlibabaSDK;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.AnalyticsServer;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @BeforeClass
    public static void servers() {
        StandInServers.startAll();
    }

    @Test
    public void aFlushedEventReachesTheCollector() throws Exception {
        // nanoTime makes the nick unique, so a record from another test or run can't be taken for
        // this one.
        String nick = "nick-" + System.nanoTime();
        AlicloudCommonAnalytics analytics = new AlicloudCommonAnalytics.Builder()
                .context(RuntimeEnvironment.getApplication())
                .appKey(AlibabaSDK.getGlobalProperty("appKey"))
                .appSecret(AlibabaSDK.getGlobalProperty("appSecret"))
                .appVersion("1.0").bizId("crash").openHttp(true).build();
        analytics.setUserNick(nick);
        analytics.commitEvent("upload", "fail", "count", 3);
        analytics.flush();

        Map<String, String> record = null;
        // The record may arrive after flush returns, so the test checks up to 100 times, 50 ms
        // apart, which is about five seconds.
        for (int i = 0; i < 100 && record == null; i++) {
            // Copying to an array means the loop doesn't walk the live list while the server
            // appends to it; the last record with this nick is kept.
            for (Map<String, String> r : AnalyticsServer.records().toArray(new Map[0])) {
                record = nick.equals(r.get("userNick")) ? r : record;
            }
            Thread.sleep(50);
        }
        assertNotNull(record);
        assertEquals("65505", record.get("eventId"));
        // The business key joins the event id, "_anomaly_" and the bizId given to the builder.
        assertEquals("65505_anomaly_crash", record.get("businessKey"));
        assertEquals("upload", record.get("arg1"));
        JSONObject arg2 = new JSONObject(record.get("arg2"));
        assertEquals("fail", arg2.getString("event"));
        // The committed value 3 comes back nested under bizData.count.value in the JSON held in
        // arg2.
        assertEquals(3, arg2.getJSONObject("bizData").getJSONObject("count").getInt("value"));
        assertEquals("anomaly_crash", new JSONObject(record.get("args")).getString("_aliyun_biz_id"));
    }
}
