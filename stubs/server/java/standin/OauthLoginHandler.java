/*
 * Stand-in for the account server's social sign-in behind the RPC gateway (target
 * openaccount.oauth.login). The social platform's stand-in hands out the account the settings
 * name (umeng.openId, umeng.accessToken), so a sign-in is taken when its open id and token are
 * those, for a known platform (2 WeChat, 3 Sina Weibo, 4 QQ) and with the app's key there. Each
 * platform account is bound to one user, made at its first sign-in and kept in
 * StandInServers.state("oauth") under "<platform>/<openId>".
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;

final class OauthLoginHandler implements RpcGateway.Handler {

    static final String TARGET = "openaccount.oauth.login";

    @Override
    public String handle(JsonObject params, Map<String, String> request) {
        String openId = params.has("openId") ? params.get("openId").getAsString() : "";
        String token = params.has("accessToken") ? params.get("accessToken").getAsString() : "";
        int platform = params.has("oauthPlatform") ? params.get("oauthPlatform").getAsInt() : 0;
        if (platform < 2 || platform > 4 || !params.has("oauthAppKey")
                || !openId.equals(StandInServers.setting("umeng.openId"))
                || !token.equals(StandInServers.setting("umeng.accessToken"))) {
            return "{\"success\":false,\"errMsg\":\"authorization refused\"}";
        }
        Map<String, Object> users = StandInServers.state("oauth");
        synchronized (users) {
            String key = platform + "/" + openId;
            if (!users.containsKey(key)) {
                users.put(key, "oauth" + (users.size() + 1));
            }
            return "{\"success\":true,\"data\":{\"userId\":\"" + users.get(key) + "\"}}";
        }
    }
}
