/*
 * Supplies the session id (sid) by trying an in-memory copy, then the value stored in the security
 * box, then a network fetch. The fetch needs the mobile config from MobileConfigManager for the
 * device id and public key, and the app key from the security box. Request and reply pass through
 * RsaHelper, and a successful result is written back to the security box and timestamped. All
 * lookups run under the class lock, so concurrent callers wait for a single fetch.
 */
package com.alibaba.sdk.android.mbase.msid;

import android.util.Log;

import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;
import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxService;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.ams.common.util.Base64Util;
import com.alibaba.sdk.android.ams.common.util.HttpConnectionUtil;
import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.alibaba.sdk.android.mbase.global.SessionGlobalHolder;
import com.alibaba.sdk.android.mbase.mconfig.MobileConfig;
import com.alibaba.sdk.android.mbase.mconfig.MobileConfigManager;
import com.alibaba.sdk.android.mbase.mconfig.MobileConfigType;
import com.alibaba.sdk.android.mbase.msid.rsa.RsaHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SidManager {

    private static final AmsLogger logger = AmsLogger.getLogger("SidManager");
    /**
     * Memory cache, set from the security box or by each fetch attempt; a failed attempt leaves it
     * null.
     */
    private static volatile String sid;
    /**
     * Time of the last successful fetch; it starts at 0, so a first forced refresh is never inside
     * the one-minute window.
     */
    private static volatile long lastFetchTime;

    public static String getSid() {
        return getSid(false);
    }

    public static String freshSid() {
        return getSid(true);
    }

    public static String getSid(boolean isFresh) {
        synchronized (SidManager.class) {
            Log.d("SidManager", "get new sid");
            final MobileConfig mobileConfig = loadMobileConfig();
            if (mobileConfig == null) {
                Log.e("SidManager", "Fail to get mobile config(deviceId/pubKey), so can not get sid.");
                return null;
            }
            String deviceId = mobileConfig.deviceId;

            final SecurityBoxService securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService();
            if (securityBoxService == null) {
                Log.e("SidManager", "Fail to get security box(appKey), so can not get sid.");
                return null;
            }
            String appKey = securityBoxService.getAppKey();

            // A forced refresh is ignored if the last successful fetch was less than 60 seconds
            // ago: freshSid 30 s after a fetch returns the cached sid, while at 90 s it goes to
            // the network.
            boolean freshInFreqPeriod = ((System.currentTimeMillis() - lastFetchTime) < 60 * 1000);
            // When neither memory nor storage holds a sid, or a refresh is due, control falls
            // through to fetchSid.
            if (!isFresh ||
                    (isFresh && freshInFreqPeriod)) {//不是强制刷新，或者最近一分钟内已拉取过
                if (!StringUtil.isEmpty(sid)) {//从内存中取
                    Log.d("SidManager", "Load sid from memory");
                    return sid;
                } else {//从本地取
                    String localSid = SecurityBoxServiceFactory.getSecurityBoxService().readKey("mps_sid");
                    if (!StringUtil.isEmpty(localSid)) {
                        sid = localSid;
                        Log.d("SidManager", "load sid from local sid");
                        return sid;
                    }
                }
            }
            //都没有命中, 去远程拉
            return sid = fetchSid(appKey, deviceId);
        }
    }

    /**
     * Always asks for the full type, though the manager returns its cached config once one is
     * loaded.
     */
    private static MobileConfig loadMobileConfig() {
        return MobileConfigManager.MOBILE_CONFIG_MANAGER.loadConfig(MobileConfigType.all);
    }


    private static String fetchSid(String appKey, String deviceId) {
        HttpURLConnection connection = null;
        try {
            Map<String, String> orignData = new HashMap<String, String>();
            orignData.put("type", "sid");
            orignData.put("appKey", appKey);
            orignData.put("deviceId", deviceId);
            orignData.put("platformId", String.valueOf(AmsGlobalHolder.getPlatform().getPlatformCode()));

            Map<String, String> parameters = new HashMap<String, String>();
            // This call runs before encryptPayload and decryptPayload, both of which take no key
            // argument; its result is a seed key encrypted with the config's public key.
            byte[] seedKeyEncrypted = RsaHelper.genSeedKeyStoreAndReturnEncrypted(
                    loadMobileConfig().getPublicKeyObj());
            parameters.put("seedKey", Base64Util.encode(seedKeyEncrypted));

            byte[] dataEncrypted = RsaHelper.encryptPayload(new JSONObject(orignData).toString().getBytes("UTF-8"));
            parameters.put("data", Base64Util.encode(dataEncrypted));
            String method = "POST";

            if (Log.isLoggable("SidManager", Log.INFO)) {
                Log.i("SidManager", "fetch sid by parameters:" + parameters + ", data:" + orignData +
                        ", url:" + SessionGlobalHolder.getSidFetchUrl());
            }

            connection = HttpConnectionUtil.openConnection(SessionGlobalHolder.getSidFetchUrl(), parameters, method);
            String response = HttpConnectionUtil.readContent(connection);

            if (response != null) {
                JSONObject rawResultJson = new JSONObject(response);
                byte[] sidEncrypted = Base64Util.decode(rawResultJson.getString("sid"));
                // ISO-8859-1 maps each decrypted byte to one char, so no byte sequence fails
                // decoding.
                String sid = new String(RsaHelper.decryptPayload(sidEncrypted), "ISO-8859-1");
                logger.d("fetch sid result, empty:" + sid.trim().equals(""));
                // Only a non-blank sid updates the timestamp and the stored copy; a blank one
                // falls through to return null.
                if (!sid.trim().equals("")) {
                    lastFetchTime = System.currentTimeMillis();
                    SecurityBoxServiceFactory.getSecurityBoxService().writeKey("mps_sid", sid);
                    return sid;
                } else {
                    logger.e("fail to fetch sid:" + sid);
                }
            } else {
                logger.e("fetch sid, but http response is null, response's code:" + connection.getResponseCode());
            }
        } catch (Exception e) {
            // Any failure, including a missing sid field in the reply, yields null without
            // touching lastFetchTime.
            logger.e("fail to get sid by deviceId: " + deviceId, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
