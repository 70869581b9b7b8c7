/*
 * Provides a mobile config by combining a copy cached in a file with a fresh copy fetched from the
 * config service, then keeps the result in memory for the rest of the process. loadConfig reads
 * the file first and asks the server for either the requested type or, when nothing valid is on
 * disk, a full config. It then merges or replaces fields and writes the result back only when it
 * has a device id and public key. loadLocalConfig and the save step share the file path from
 * getConfigFile, which is keyed by environment and platform.
 */
package com.alibaba.sdk.android.mbase.mconfig.impl;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;
import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxService;
import com.alibaba.sdk.android.ams.common.securitybox.SecurityBoxServiceFactory;
import com.alibaba.sdk.android.ams.common.util.FileUtil;
import com.alibaba.sdk.android.ams.common.util.HttpConnectionUtil;
import com.alibaba.sdk.android.ams.common.util.SignUtil;
import com.alibaba.sdk.android.mbase.mconfig.MobileConfig;
import com.alibaba.sdk.android.mbase.mconfig.MobileConfigManager;
import com.alibaba.sdk.android.mbase.mconfig.MobileConfigType;
import com.ut.device.UTDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * implementation for {@link com.alibaba.sdk.android.mbase.mconfig.MobileConfigManager}.
 *
 */
public class MobileConfigManagerImpl implements MobileConfigManager {

    private static AmsLogger logger = AmsLogger.getLogger("Session:ConfigMgr");

    /**
     * Set by loadConfig; once non-null, later calls return it without touching disk or network,
     * whatever type they ask for.
     */
    private MobileConfig config;

    @Override
    public synchronized MobileConfig loadConfig(MobileConfigType configType) {

        if (config != null) {
            return config;
        }

        MobileConfig localMobileConfig = loadLocalConfig();
        if (localMobileConfig == null) {//本地没有配置，强制拉一份完整的下来
            configType = MobileConfigType.all;
        }
        final SecurityBoxService securityBoxService = SecurityBoxServiceFactory.getSecurityBoxService();
        // A failed fetch returns null; the merge and save are then skipped and the disk copy,
        // possibly null, becomes the result.
        MobileConfig mobileConfig = fetchRemoteConfig(configType, securityBoxService.getAppKey());
        if (mobileConfig != null) {
            // Reference to the disk copy, used as the fallback below when the merged result fails
            // validation.
            MobileConfig storedConfig = localMobileConfig;
            // A full fetch replaces the disk copy entirely, while a partial fetch overwrites only
            // fields the server filled; for example, appId 0 or a blank deviceId leaves the stored
            // value in place.
            if(MobileConfigType.all.equals(configType) || localMobileConfig == null) {
                localMobileConfig = mobileConfig;
            } else {
                if (mobileConfig.getPublicKey() != null && !mobileConfig.getPublicKey().trim().equals("")) {
                        localMobileConfig.setPublicKey(mobileConfig.getPublicKey());
                }
                if (mobileConfig.appId != 0) {
                    localMobileConfig.appId = mobileConfig.appId;
                }
                if (mobileConfig.deviceId != null && !mobileConfig.deviceId.equals("")) {
                    localMobileConfig.deviceId = mobileConfig.deviceId;
                    // Only the partial-merge path passes a new device id to the security box; the
                    // full-replace path does not.
                    securityBoxService.storeMpsDeviceId(mobileConfig.deviceId);
                }
            }
            //校验配置合法性
            if (localMobileConfig != null && localMobileConfig.deviceId != null && !localMobileConfig.deviceId.trim().equals("")
                    && localMobileConfig.getPublicKey() != null && !localMobileConfig.getPublicKey().equals("")){
                //save mobile config to local
                FileOutputStream fileOutputStream = null;
                try {
                    File configFile = getConfigFile();
                    // Passing false truncates the file, so the previous JSON is fully replaced.
                    fileOutputStream = new FileOutputStream(configFile, false);
                    fileOutputStream.write(localMobileConfig.toJson().getBytes("utf-8"));
                    fileOutputStream.flush();
                } catch (Exception e) {
                    // A save failure is only logged; the merged config is still cached and
                    // returned.
                    logger.e("fail to save config to local!", e);
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            logger.e("fail to close!");
                        }
                    }
                }
            } else {
                logger.e("the config:"+localMobileConfig+" is illegal!");
                // The result falls back to the object loaded from disk and nothing is written;
                // with no disk copy this makes the result null.
                localMobileConfig = storedConfig;
            }

        }
        // Caching null here means the next call repeats the whole load and fetch.
        this.config = localMobileConfig;
        return this.config;
    }

    /**
     * Reads the whole cache file and accepts it only if appId is positive and pubkey and deviceId
     * are non-blank. A file that fails that check returns null but is kept. A file that throws
     * while being read or parsed, whether from bad JSON or a bad certificate, is deleted.
     */
    private static MobileConfig loadLocalConfig() {
        MobileConfig mobileConfig = null;
        FileInputStream fileInputStream = null;
        try {
            File configFile = getConfigFile();
            Log.i("Session:ConfigMgr","loadConfig from local file:"+configFile+", exists:"+configFile.exists());
            if (!configFile.exists()) {
                return null;
            }
            // The buffer is sized from the file length and filled by one read call; an empty file
            // gives size 0, so fromJson gets an empty string, throws, and the file is removed.
            byte[] buffer = new byte[(int) configFile.length()];
            fileInputStream = new FileInputStream(configFile);
            int size = fileInputStream.read(buffer);
            mobileConfig = MobileConfig.fromJson(new String(buffer, 0, size, "utf-8"));
            //校验配置的合法性
            if (mobileConfig.appId <= 0 || mobileConfig.getPublicKey() == null || mobileConfig.getPublicKey().trim().equals("")
                    || mobileConfig.deviceId == null || mobileConfig.deviceId.trim().equals("")) {
                return null;
            }
        } catch (Exception e) {
            logger.e("Fail to loadConfigFromLocal", e);
            File configFile = getConfigFile();
            if (configFile.exists()) {
                boolean deleted = configFile.delete();
                Log.w("Session:ConfigMgr","success :"+deleted+" delete configFile:"+configFile);
            }
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e2) {
                    logger.w("Fail to close config file input stream!");
                }
            }
        }

        return mobileConfig;
    }

    /**
     * POSTs the parameters, passed through SignUtil, to the configured URL and parses a
     * MobileConfig only from a 200 response. Codes 506 and 507 log a hint about the package name
     * or credentials, and any other code or any exception yields null.
     */
    private static MobileConfig fetchRemoteConfig(MobileConfigType type, String appKey) {
        final Context context = AmsGlobalHolder.getAndroidAppContext();

        HttpURLConnection connection = null;
        try {
            Map<String, String> orignParams = new HashMap<String, String>();
            orignParams.put("appKey", appKey);
            orignParams.put("deviceType", "2");
            orignParams.put("type", type.name());
            orignParams.put("deviceId", UTDevice.getUtdid(context));
            orignParams.put("platformId", String.valueOf(AmsGlobalHolder.getPlatform().getPlatformCode()));
            orignParams.put("version", "12");
            orignParams.put("utdid", UTDevice.getUtdid(context));
            orignParams.put("dpa", "1");
            // Only a full request asks the server to generate a device id.
            if (MobileConfigType.all.equals(type)) {
                orignParams.put("gendeviceId", "true");
            }

            Map<String, String> requestParams = SignUtil.generateRequestParameters(orignParams);
            connection = HttpConnectionUtil.openConnection(AmsGlobalHolder.getConfigUrl(), requestParams, "POST");

            if (connection == null) {
                logger.e("failed to  loadConfigFromRemote!");
                return null;
            }
            if (Log.isLoggable("Session:ConfigMgr", Log.INFO)) {
                Log.i("Session:ConfigMgr", "fetch remote config status code:" + connection.getResponseCode());
            }

            MobileConfig mobileConfig = null;
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
                int n = -1;
                // Reading stops if the thread is interrupted, and the partial body is then
                // discarded rather than parsed.
                while (!Thread.currentThread().isInterrupted() && (n = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, n);
                }
                if (!Thread.currentThread().isInterrupted()) {
                    mobileConfig = MobileConfig.fromJson(new String(byteArrayOutputStream.toByteArray(), "utf-8"));
                }
            } else if (responseCode == 507) {
                logger.e("Fail to load config, AppKey/AppSecret maybe is wrong! check your AppKey/AppSecret!!");
            } else if (responseCode == 506) {
                logger.e("package name(" + AmsGlobalHolder.getPackageName() + ") is not same as app config!");
            }

            return mobileConfig;

        } catch (Exception e) {
            if (e instanceof ConnectException) {
                logger.e("loadConfigFromRemote failed! (network not available ...)", e);
                return null;
            }
            logger.e("loadConfigFromRemote failed! error:", e);
            return null;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the path from the cache directory, the environment's string form and the platform
     * code; for example, ONLINE with code 2 gives ONLINE_2_ams.cfg, so each environment and
     * platform keeps a separate cached config.
     */
    private static File getConfigFile() {
        File parent = FileUtil.getCachePath(AmsGlobalHolder.getAndroidAppContext());
        int platformCode = AmsGlobalHolder.getPlatform().getPlatformCode();
        File configFile = new File(parent.getAbsolutePath() + File.separator + AmsGlobalHolder
                .getEnvironment() + "_" + platformCode + "_" + "ams.cfg");
        return configFile;
    }


}
