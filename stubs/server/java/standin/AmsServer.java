/*
 * Stand-in for the mobile services' manager server (manager.channel.aliyun.com): /config.html
 * hands a device its mobile config and /sid.html its session id. A config request must carry the
 * app's key and its signature (HMAC-SHA1 with the app secret of the parameters sorted by name,
 * "k1=v1&k2=v2..."), else 507; its package name must be the one registered for the app, else 506.
 * The reply is {appId, deviceId, pubkey}: a device id kept per utdid, and this server's certificate.
 * A SID request carries seedKey, an AES key encrypted with the certificate's RSA key, and data, the
 * AES-encrypted {type, appKey, deviceId, platformId}; the device must be one this server issued.
 * The reply is {"sid": the new session id, AES-encrypted with the seed}, each id also kept.
 */
package standin;

import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AmsServer {

    public static final String HOST = "manager.channel.aliyun.com";
    public static final String PACKAGE = "com.taobao.taorecorder";

    static final String CERTIFICATE = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIC0jCCAbqgAwIBAgIJAOKA4/jQ47beMA0GCSqGSIb3DQEBCwUAMBYxFDASBgNV\n"
            + "BAMTC2Ftcy1zdGFuZGluMCAXDTI2MTIxNzE4MDEyMloYDzIxMjYxMTIzMTgwMTIy\n"
            + "WjAWMRQwEgYDVQQDEwthbXMtc3RhbmRpbjCCASIwDQYJKoZIhvcNAQEBBQADggEP\n"
            + "ADCCAQoCggEBANYJ9ZhpgeBmYON/4ZcK4ty00fEcDA3ukfrgD72OL+YTQR1zVpQg\n"
            + "EqyHJK7XwFoBDqjk8QcU5CGwq5tfRMMiEu9iquNeybkwEDXlWOO2j6fx4ojTjNz4\n"
            + "D5QnF9wtA1zkBf3ulwFgnLnphavLh+4PKLiHXoA1Gz4um7adIM7moJTdfaelTXWF\n"
            + "oCDzfo+YMFe+Z5gI4KEYrgH/JT97inNrRqFfPRtkCM/Cqs9r4zsT/Iqi6Mj20fE7\n"
            + "iGkeQosulzNZ40Q6VrWqFCz1zMPnciYL+LhP9ZCXgyDxc3FGSxJA/5KOthbDmoiN\n"
            + "fOkK/cNHL6KsVdjufJ/xGCLHNgOrbwDF3VcCAwEAAaMhMB8wHQYDVR0OBBYEFH1b\n"
            + "BvfablictdPtrshnstN7EXTpMA0GCSqGSIb3DQEBCwUAA4IBAQB6C5eurCP51zWP\n"
            + "6bxpgmPSkK5o9BFFvOIcPrsFONjrI8ZimY9vuhU5VTBL487nlmXWucy/3l7zOrJC\n"
            + "/2sVwxL22+JSBC2waXKlZOskbnaUJEhqYxTL9yRdN8DFKMrHq9vNQW2kpsjHxmFd\n"
            + "KuO3rasA//MI3reYTibT28mnVw1hpRbJK5Y2x6rZBNut34G95Qigi/ICYzUvZYbb\n"
            + "MmgozC3aKwYl1UV4PRcLbxK0I395SwXqCdrAsoBE+/VwsX+fjfH+vLp2ROYf7Zi8\n"
            + "Me8tImpXC7/3U+yKZzKdMtAhsW/TvOAb9ET2Or7zNRJi8pY/BJsUgWU3sUfBQrd3\n"
            + "yHQYaCdh\n"
            + "-----END CERTIFICATE-----\n"
            ;
    private static final String PRIVATE_KEY = ""
            + "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDWCfWYaYHgZmDj"
            + "f+GXCuLctNHxHAwN7pH64A+9ji/mE0Edc1aUIBKshySu18BaAQ6o5PEHFOQhsKub"
            + "X0TDIhLvYqrjXsm5MBA15Vjjto+n8eKI04zc+A+UJxfcLQNc5AX97pcBYJy56YWr"
            + "y4fuDyi4h16ANRs+Lpu2nSDO5qCU3X2npU11haAg836PmDBXvmeYCOChGK4B/yU/"
            + "e4pza0ahXz0bZAjPwqrPa+M7E/yKoujI9tHxO4hpHkKLLpczWeNEOla1qhQs9czD"
            + "53ImC/i4T/WQl4Mg8XNxRksSQP+SjrYWw5qIjXzpCv3DRy+irFXY7nyf8RgixzYD"
            + "q28Axd1XAgMBAAECggEAHsZ9fNswH02z1lzqWQyUfws0I+4WS6CHITfl+37ozd+X"
            + "Mr6v7woc3+1p7bE8ST9dVhUzv4LA+e53AOxLV6AGx0smwBzpILVTogmROji4jNDf"
            + "njCGJgri4+NVGnA8dgxGp52Oh9ZWN/hm+G3XjyK4hlksfNRl+jm7Dkr8edNjuSj2"
            + "bWvWcF6HODKotltRUiYYOU0TNojwvQPEjktqs7VfOu7ho04E27/aBo1Taes/UYMA"
            + "wiyVoPkOtMk2vnFHVU1pdsBN2qQGcENbo65KUHrqk4ltAz9srsUh4iIKG9LiJW5i"
            + "e6wcO4DlHjk4qN+ZmPVip6oeCvUCBRnk2AwXjCT0GQKBgQDtr9fPBcWeGYDkQoa3"
            + "AApBnpV22pA8WMARRSWqsEH6nelqAWD4nBI0yznQUfsuZLVKhIO+J4MqH3yMAZa9"
            + "0OLsFrMe/1iqCmsCdTvaNsGkHQWx5uTPxnh3LhkS1nmIYFVXirfU9WuAZpbezY1P"
            + "t3cL/lz+8zDAIztJ3jIB6dTEqQKBgQDmh650a3oEwNSCxh+9rqwg4ifu/tLUQG+D"
            + "2anJ7PguNRwO34ojXZNDMszdIryOuDSGqv73Suv7HSgk31Kkf0X1OyCJaN4xOcMP"
            + "e5Mqd3axXGAmjHMpx0zHxwZvxXLXSDuuTIynsBbjzEMK0BoGOjFBcI8509fpbNsO"
            + "oKbR3AjR/wKBgEOrBkO4HvTNyfYyQmwjJMhdv6ugueOUWMoR55FasM4K2wME9XiR"
            + "5lUFbqYyUNJ6dWqLo34lfaAmaqzpXuMXbyNLqx8uDy4J3UFL4whTAnoYkSB+3bGR"
            + "jYZQp27HhL4gvus3YPLOFBbwHg+8cXi6gLf3aL5kugJZhW2YRqBo09xRAoGBAJHj"
            + "/hi5R8AoVJTqU34UQ+SPm1wZsk0W9jvIDTa4HBwKClazS1W0S5T0Wkf8Sr47fypW"
            + "nwLbTFpgCl7DYiauURSwNZggYLVga7yppOn0Lo5x+nuK2PrwoPuxTbaAi3wIv5Q/"
            + "56fbvbCuPSNjrYSRYUibtliPY43bEQrByrD3AjH7AoGBAJbzqaOUMVf97IFCRvIV"
            + "i/QYQnfanqoIiyeZHC3sZIlEQoslOrE8k+5ehwldsiyIWoY6616DbjRxuw4kC3Yx"
            + "DFtCGw2zP14eY0ihleRRepiKJIYSmn/mi8TzG/7UdWsbdLqGZJDOESW1iELhXe2y"
            + "9B+LweMi6RzzC41P766SJ0Ky"
            ;

    private AmsServer() {
    }

    static void start() {
        Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
        handlers.put("/config.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                config(exchange);
            }
        });
        handlers.put("/sid.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sid(exchange);
            }
        });
        StandInServers.serve(HOST, handlers);
    }

    /** The server's state: "config" and "sid" count the requests answered, "package" overrides PACKAGE. */
    public static Map<String, Object> state() {
        return StandInServers.state("ams");
    }

    /** The session id last issued to a device, or null. */
    public static String sid(String deviceId) {
        return (String) StandInServers.state("ams.sids").get(deviceId);
    }

    private static void count(String what) {
        Map<String, Object> state = state();
        synchronized (state) {
            Object n = state.get(what);
            state.put(what, n == null ? 1 : (Integer) n + 1);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<String, String>();
        for (String pair : new String(StandInServers.body(exchange), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void config(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange);
        String sign = params.remove("sign");
        StringBuilder input = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            input.append(input.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String appKey = StandInServers.setting("appKey");
        try {
            if (!appKey.equals(params.get("appKey"))
                    || !SecurityGuardManager.hmacSha1(StandInServers.setting("appSecret"), input.toString()).equals(sign)) {
                StandInServers.reply(exchange, 507, "text/plain", "bad appKey or sign".getBytes("UTF-8"));
                return;
            }
            Object registered = state().get("package");
            if (!(registered == null ? PACKAGE : registered).equals(params.get("packageName"))) {
                StandInServers.reply(exchange, 506, "text/plain", "package name differs".getBytes("UTF-8"));
                return;
            }
            Map<String, Object> devices = StandInServers.state("ams.devices");
            String utdid = String.valueOf(params.get("utdid"));
            if (!devices.containsKey(utdid) && "true".equals(params.get("gendeviceId"))) {
                devices.put(utdid, UUID.randomUUID().toString().replace("-", ""));
            }
            JSONObject reply = new JSONObject().put("appId", Integer.parseInt(appKey)).put("pubkey", CERTIFICATE);
            if (devices.containsKey(utdid)) {
                reply.put("deviceId", devices.get(utdid));
            }
            count("config");
            StandInServers.reply(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void sid(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange);
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            rsa.init(Cipher.DECRYPT_MODE, key);
            SecretKeySpec seed = new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(params.get("seedKey"))), "AES");
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, seed);
            JSONObject data = new JSONObject(new String(aes.doFinal(Base64.getDecoder().decode(params.get("data"))), "UTF-8"));
            String deviceId = data.optString("deviceId");
            if (!"sid".equals(data.optString("type")) || !StandInServers.setting("appKey").equals(data.optString("appKey"))
                    || !StandInServers.state("ams.devices").containsValue(deviceId)) {
                StandInServers.reply(exchange, 400, "text/plain", "unknown app or device".getBytes("UTF-8"));
                return;
            }
            String sid = UUID.randomUUID().toString();
            StandInServers.state("ams.sids").put(deviceId, sid);
            aes.init(Cipher.ENCRYPT_MODE, seed);
            String encrypted = Base64.getEncoder().encodeToString(aes.doFinal(sid.getBytes("ISO-8859-1")));
            count("sid");
            StandInServers.reply(exchange, 200, "application/json",
                    new JSONObject().put("sid", encrypted).toString().getBytes("UTF-8"));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            StandInServers.reply(exchange, 400, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }
}
