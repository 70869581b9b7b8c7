/*
 * Holds the app id, device id and public-key certificate text returned by the config service, and
 * converts them to and from the JSON form cached on disk. Setting the certificate text through
 * setPublicKey also parses it into a PublicKey, which SidManager uses for encryption. fromJson
 * routes non-empty keys through that setter, so the text and the parsed key stay in step.
 */
package com.alibaba.sdk.android.mbase.mconfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mobile config : contains app id, device id and the public key
 *
 */
public class MobileConfig {

    public int appId;

    /**
     * publicKey is the text of an X.509 certificate
     */
    private String publicKey;

    public String deviceId;

    /**
     * Derived from publicKey by setPublicKey. It is transient and absent from toJson, so it exists
     * only after a parse and is rebuilt by fromJson.
     */
    transient private PublicKey publicKeyObj;


    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        this.publicKeyObj = parsePublicKey(publicKey);
    }

    public PublicKey getPublicKeyObj() {
        return publicKeyObj;
    }

    public static MobileConfig fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        MobileConfig config = new MobileConfig();
        config.appId = jsonObject.optInt("appId");
        config.deviceId = jsonObject.optString("deviceId");
        String publicKey = jsonObject.optString("pubkey");
        // An empty or missing pubkey is stored as-is without parsing, because certificate parsing
        // of empty text would fail; publicKeyObj then stays null.
        if (publicKey.length() == 0) {
            config.publicKey = publicKey;
        } else {
            config.setPublicKey(publicKey);
        }
        return config;
    }

    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appId",appId);
        jsonObject.put("pubkey",publicKey);
        jsonObject.put("deviceId",deviceId);
        return jsonObject.toString();
    }

    /**
     * Any parse failure is rethrown unchecked, so a malformed certificate makes setPublicKey and
     * fromJson throw RuntimeException rather than JSONException.
     */
    private static PublicKey parsePublicKey(String publicKeyCertificateStr) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream publicKeyCertificateInputStream = new ByteArrayInputStream(publicKeyCertificateStr.getBytes());
            X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(publicKeyCertificateInputStream);
            PublicKey publicKey = certificate.getPublicKey();

            return publicKey;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{appId:").append(appId).append(",");
        builder.append("publicKey:").append(publicKey).append(",");
        builder.append("deviceId:").append(deviceId);
        builder.append("}");
        return builder.toString();
    }


}
