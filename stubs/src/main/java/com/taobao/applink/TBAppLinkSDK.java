/*
 * Stand-in for the AppLink SDK, which opens pages of the shopping client app. This one
 * opens the item or shop in the client when the device has it (the package manager says so): a
 * VIEW intent for taobao://item.taobao.com/item.htm?id=<item> or
 * taobao://shop.m.taobao.com/shop/shopIndex.htm?shop_id=<shop> in the client's package, carrying
 * the back URL, the app's parameters and their signature; without the client, jumps fail.
 */
package com.taobao.applink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.taobao.applink.exception.TBAppLinkException;
import com.taobao.applink.param.TBDetailParam;
import com.taobao.applink.param.TBShopParam;
import com.taobao.applink.secret.TBAppLinkSecret;
import com.taobao.applink.util.TBAppLinkUtil;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public class TBAppLinkSDK {

    /** What to do when a jump fails; NONE: nothing. */
    public enum JumpFailedMode {
        NONE
    }

    private static final TBAppLinkSDK INSTANCE = new TBAppLinkSDK();

    public TBAppLinkParam sOpenParam;
    private TBAppLinkSecret secret;

    public static TBAppLinkSDK getInstance() {
        return INSTANCE;
    }

    public void init(TBAppLinkParam param) {
        sOpenParam = param;
    }

    public void setJumpFailedMode(JumpFailedMode mode) {
    }

    public void setTaoAppLinkSecret(TBAppLinkSecret secret) {
        this.secret = secret;
    }

    /** Opens the item in the client; false when the device has no client. */
    public boolean jumpDetail(Context context, TBDetailParam param) throws TBAppLinkException {
        return jump(context, "taobao://item.taobao.com/item.htm", "id", param.itemId, param.backUrl, param.params);
    }

    /** Opens the shop in the client; false when the device has no client. */
    public boolean jumpShop(Context context, TBShopParam param) throws TBAppLinkException {
        return jump(context, "taobao://shop.m.taobao.com/shop/shopIndex.htm", "shop_id", param.shopId, param.backUrl, param.params);
    }

    private boolean jump(Context context, String page, String idKey, String id, String backUrl, JSONObject params)
            throws TBAppLinkException {
        if (sOpenParam == null) {
            throw new TBAppLinkException("AppLink is not initialized");
        }
        if (!TBAppLinkUtil.isSupportAppLinkSDK(context)) {
            return false;
        }
        Map<String, String> query = new TreeMap<String, String>();
        query.put(idKey, id);
        query.put("appkey", sOpenParam.mAppKey);
        query.put("backURL", backUrl != null ? backUrl : sOpenParam.mBackUrl);
        query.put("pid", sOpenParam.mPid);
        query.put("tag", sOpenParam.mTag);
        query.put("source", sOpenParam.mSource);
        query.put("utdid", sOpenParam.mUtdid);
        query.put("ttid", sOpenParam.mTTID);
        query.put("params", params == null ? null : params.toString());
        Uri.Builder builder = Uri.parse(page).buildUpon();
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (e.getValue() != null) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
                signed.append(e.getKey()).append(e.getValue());
            }
        }
        if (secret != null) {
            builder.appendQueryParameter("sign", secret.sign(signed.toString()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        intent.setPackage(TBAppLinkUtil.TAOBAO_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            throw new TBAppLinkException("can't open the client: " + e);
        }
    }
}
