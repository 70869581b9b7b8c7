/* Stand-in for the AppLink SDK: a jump to an item's page. */
package com.taobao.applink.param;

import org.json.JSONObject;

public class TBDetailParam {

    public final String itemId;
    public String backUrl;
    public JSONObject params;

    public TBDetailParam(String itemId) {
        this.itemId = itemId;
    }

    public void setBackUrl(String backUrl) {
        this.backUrl = backUrl;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }
}
