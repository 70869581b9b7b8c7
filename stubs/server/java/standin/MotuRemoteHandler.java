/*
 * Stand-in for the remote log service behind the RPC gateway (target taobao-wireless-motu-remote).
 * It binds an uploaded log file to the device: the file's URL (logFileInfo.tfsPatch) must be one
 * the upload stand-in stores. Each binding is kept, as the params' JSON, in
 * StandInServers.state("motu-remote") under the device id, for a test to read back.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class MotuRemoteHandler implements RpcGateway.Handler {

    static final String TARGET = "taobao-wireless-motu-remote";

    @Override
    @SuppressWarnings("unchecked")
    public String handle(JsonObject params, Map<String, String> request) {
        JsonObject file = params.getAsJsonObject("logFileInfo");
        if (!params.has("deviceId") || file == null || !file.has("tfsPatch")
                || UploadServer.stored(file.get("tfsPatch").getAsString()) == null) {
            return "{\"success\":false,\"errMsg\":\"no such log file\"}";
        }
        Map<String, Object> state = StandInServers.state("motu-remote");
        synchronized (state) {
            List<String> bindings = (List<String>) state.get(params.get("deviceId").getAsString());
            if (bindings == null) {
                bindings = new CopyOnWriteArrayList<String>();
                state.put(params.get("deviceId").getAsString(), bindings);
            }
            bindings.add(params.toString());
            return "{\"success\":true,\"result\":" + bindings.size() + "}";
        }
    }
}
