/* Stand-in for the AppLink SDK: a jump to a shop's page. */
package com.taobao.applink.param;

import org.json.JSONObject;

public class TBShopParam {

    public final String shopId;
    public String backUrl;
    public JSONObject params;

    public TBShopParam(String shopId) {
        this.shopId = shopId;
    }

    public void setBackUrl(String backUrl) {
        this.backUrl = backUrl;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }
}
