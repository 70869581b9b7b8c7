/*
 * Stand-in for the mtop SDK: a gateway answer, {"api","v","ret":["CODE::message"],"data":{...}};
 * the return code and message come from ret's first entry.
 */
package mtopsdk.mtop.domain;

import org.json.JSONArray;
import org.json.JSONObject;

public class MtopResponse {

    private final byte[] bytedata;
    private String retCode;
    private String retMsg;
    private JSONObject dataJsonObject;

    public MtopResponse(byte[] bytedata, String retCode, String retMsg) {
        this.bytedata = bytedata;
        this.retCode = retCode;
        this.retMsg = retMsg;
        try {
            JSONObject body = new JSONObject(new String(bytedata, "UTF-8"));
            JSONArray ret = body.optJSONArray("ret");
            if (ret != null && ret.length() > 0) {
                String first = ret.getString(0);
                int split = first.indexOf("::");
                this.retCode = split < 0 ? first : first.substring(0, split);
                this.retMsg = split < 0 ? "" : first.substring(split + 2);
            }
            dataJsonObject = body.optJSONObject("data");
        } catch (Exception e) {
            // not a gateway answer: the given code and message stand
        }
    }

    public byte[] getBytedata() {
        return bytedata;
    }

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public JSONObject getDataJsonObject() {
        return dataJsonObject;
    }

    public boolean isApiSuccess() {
        return "SUCCESS".equals(retCode);
    }
}
