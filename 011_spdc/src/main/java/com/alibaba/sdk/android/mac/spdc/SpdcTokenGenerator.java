package com.alibaba.sdk.android.mac.spdc;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.mac.spdu.SpduLog;
import com.alibaba.sdk.android.tds.FederationToken;
import com.alibaba.sdk.android.tds.TDSService;
import com.alibaba.sdk.android.tds.config.TDSServiceType;
import com.alibaba.sdk.android.util.HttpDNSUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/** The CAS token, from the kernel's token distribution, and the check that the proxy answers. */
class SpdcTokenGenerator {

    private static volatile long timeOffsetSeconds;

    static FederationToken getToken() {
        TDSService tds = AlibabaSDK.getService(TDSService.class);
        return tds == null ? null : tds.distributeToken(TDSServiceType.CAS_TOKEN);
    }

    /** Reads the proxy's clock (epoch seconds) at url and keeps its difference to ours; throws when the proxy does not answer so. */
    static void syncWithStandardTime(SpdcClient client, String url) throws Exception {
        HttpURLConnection connection = HttpDNSUtils.getHttpURLConnection(url, null);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("proxy time: HTTP " + connection.getResponseCode());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            long seconds = Long.parseLong(in.readLine().trim());
            in.close();
            timeOffsetSeconds = seconds - System.currentTimeMillis() / 1000;
            SpduLog.Logd("SPDU_token", "proxy " + client.getSpdcProxyHost() + " time offset " + timeOffsetSeconds + " s");
        } finally {
            connection.disconnect();
        }
    }
}
