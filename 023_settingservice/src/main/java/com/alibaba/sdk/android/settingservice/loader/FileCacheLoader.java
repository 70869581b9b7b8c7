/*
 * Stores SettingEntry maps as an encrypted JSON array in a file under the app's private files
 * directory and reads them back, optionally filtered to requested service names. The directory
 * comes from a hash of the app id, and the file is named by the SDK id. The inherited app secret
 * is the cipher key, so loading and saving do nothing without a non-empty SDK id and secret.
 * Saving is synchronized per instance but loading is not, and any read, decrypt or parse failure
 * returns null, the same as an absent cache.
 */
package com.alibaba.sdk.android.settingservice.loader;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.settingservice.impl.SettingEntry;
import com.alibaba.sdk.android.settingservice.crypto.CipherUtils;
import com.alibaba.sdk.android.settingservice.crypto.HashUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件缓存加载器
 */
public class FileCacheLoader extends ConfigLoader {

    /**
     * Hash of the app id's bytes in the platform default charset; getFileName falls back to the
     * raw app id when this is empty.
     */
    private final String hashedFileName;

    public FileCacheLoader(String appId, String sdkId) {
        super(appId, sdkId);
        hashedFileName = HashUtils.hash(appId.getBytes());
    }

    public Map<String, SettingEntry> loadAll(Context context) {
        // A null set turns filtering off, so every stored entry is returned.
        return loadConfigs(context, (Set<String>) null);
    }

    @Override
    public Map<String, SettingEntry> loadConfigs(Context context, Set<String> services) {

        if (context == null)
            return null;

        File dir = getCacheDir(context);
        if (!dir.exists())
            return null;

        if (TextUtils.isEmpty(sdkId))
            return null;

        File file = new File(dir, sdkId);
        if (!file.exists())
            return null;

        // The secret is only needed to decrypt, so it is checked after the directory and file
        // lookups.
        if (TextUtils.isEmpty(appSecret))
            return null;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            char[] buf = new char[4096];
            StringBuilder sb = new StringBuilder();
            int len;
            // read returns -1 at end of stream, so the whole file is read into memory in 4096-char
            // chunks.
            while ((len = br.read(buf)) > 0) {
                sb.append(buf, 0, len);
            }
            // The file holds ciphertext written by saveConfigs with the same secret; an empty
            // decrypt result falls through to null.
            String content = CipherUtils.decrypt(appSecret, sb.toString());
            if (!TextUtils.isEmpty(content)) {
                JSONArray jsonArray = new JSONArray(content);
                if (jsonArray.length() > 0) {
                    Map<String, SettingEntry> map = new HashMap<String, SettingEntry>();
                    // Elements that are not objects, or that SettingEntry.fromJson rejects, are
                    // skipped instead of failing the whole load.
                    for (int i = 0; i != jsonArray.length(); ++i) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        SettingEntry entry = SettingEntry.fromJson(jsonObject);
                        if (entry != null) {
                            // With a non-empty filter such as {"a"}, a stored entry keyed "b" is
                            // dropped; a null or empty filter keeps every entry.
                            if (services != null && !services.isEmpty()) {
                                if (!services.contains(entry.getKey())) {
                                    continue;
                                }
                            }
                            map.put(entry.getKey(), entry);
                        }
                    }
                    // A decrypted array with no elements skips this and returns null, not an empty
                    // map.
                    return map;
                }
            }
        } catch (FileNotFoundException e) {
            // nothing
        } catch (IOException e) {
            // nothing
        } catch (JSONException e) {
            // nothing
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
        return null;
    }

    public synchronized void saveConfigs(Context context, Map<String, SettingEntry> map) {

        if (context == null)
            return;
        File dir = getCacheDir(context);
        if (!dir.exists() && !dir.mkdirs())
            return;
        if (TextUtils.isEmpty(sdkId))
            return;
        File file = new File(dir, sdkId);

        // A null or empty map deletes the cache file instead of writing an empty array, so the
        // next load returns null.
        if (map == null || map.isEmpty()) {
            if (file.exists()) {
                file.delete();
            }
            return;
        }

        if (TextUtils.isEmpty(appSecret))
            return;

        String cipherText;
        String plainText = serialize(map);
        cipherText = CipherUtils.encrypt(appSecret, plainText);
        if (TextUtils.isEmpty(cipherText))
            return;

        BufferedWriter bw = null;
        try {
            // append is false, so each save replaces the previous cache file completely.
            bw = new BufferedWriter(new FileWriter(file, false));
            bw.write(cipherText);
            bw.flush();
        } catch (IOException e) {
            // nothing
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException ignore) {
                    // nothing
                }
            }
        }
    }

    private String serialize(Map<String, SettingEntry> map) {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, SettingEntry> entry : map.entrySet()) {
            SettingEntry ent = entry.getValue();
            // Only entries with a positive ttl are written. If every ttl is 0 or below, an
            // encrypted "[]" is still saved, and loading it returns null.
            if (ent.ttl > 0) {
                jsonArray.put(ent.toJson());
            }
        }
        return jsonArray.toString();
    }

    private String getFileName() {
        return TextUtils.isEmpty(hashedFileName) ? appId : hashedFileName;
    }

    private File getCacheDir(Context context) {
        File root = context.getFilesDir();
        // loadConfigs and saveConfigs both resolve the directory here, so instances with the same
        // app id and SDK id share one cache file.
        return new File(root.getAbsolutePath() + File.pathSeparator + "emas" + File.pathSeparator + "settingservice"
                + File.pathSeparator + getFileName());
    }
}
