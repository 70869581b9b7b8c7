/*
 * Wraps an item id into a page whose show routes to one of four ItemService calls, chosen by
 * whether the id was all digits and whether taoke parameters are given. The constructor picks the
 * parameter key once, and show reads it back from params. Show always sends item type 1 and passes
 * the ext map through as exParams.
 */
package com.alibaba.sdk.android.trade.page;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.ItemService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.parser.ResponseParser;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.model.TaokeParams;

import java.util.Map;

public class ItemDetailPage extends Page {

    public static final String TARGET = "alisdkui://showItemDetailByItemId";

    public ItemDetailPage(String itemId, Map<String, String> ext) {
        super(TARGET);
        // An empty or null id sets neither key, so show later matches no branch and opens nothing.
        if (!TextUtils.isEmpty(itemId)) {
            // Only a string of digits counts as a numeric id: "12345" goes under trade_itemId,
            // while "abc123" or " 12" goes under trade_openItemId.
            if (itemId.matches("^\\d+$")) {
                setParam("trade_itemId", itemId);
            } else {
                setParam("trade_openItemId", itemId);
            }
        }
        // Stored even when null, in which case show passes null exParams.
        setParam("exParams", ext);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void show(TaokeParams taokeParams, Activity context,
                     com.alibaba.sdk.android.webview.UiSettings uiSettings, TradeProcessCallback callback) {

        TradeGlobals.tlogService.logi("BaichuanTLOG",
                "ItemDetailPage.show(): params:" + ResponseParser.mapToString(params)
                        + " taoke.pid:" + ((taokeParams == null) ? "null" : taokeParams.pid)
                        + " activity:" + context.toString());
        ItemService itemservice = AlibabaSDK.getService(ItemService.class);
        Long itemId = null;
        String openItemId = null;
        Integer itemType = 1;
        Map<String, String> exParams = null;

        // Falls back to 0 when no numeric id was set; parseLong throws NumberFormatException for a
        // digit string too long for a long, such as twenty nines.
        itemId = (params.get("trade_itemId") == null) ? 0
                : Long.parseLong((String) params.get("trade_itemId"));
        openItemId = (params.get("trade_openItemId") == null) ? null : (String) params.get
                ("trade_openItemId");
        exParams = (params.get("exParams") == null) ? null
                : (Map<String, String>) params.get("exParams");

        if (params.get("trade_itemId") != null) {
            //底层分流
            if (taokeParams != null) {
                //淘客逻辑
                itemservice.showTaokeItemDetailByItemId(context, callback, uiSettings, itemId, itemType, exParams, taokeParams);
            } else {
                itemservice.showItemDetailByItemId(context, callback, uiSettings, itemId, itemType, exParams);
            }
        } else if (params.get("trade_openItemId") != null) {
            //底层分流
            if (taokeParams != null) {
                //淘客逻辑
                itemservice.showTaokeItemDetailByOpenItemId(context, callback, uiSettings, openItemId, itemType, exParams, taokeParams);
            } else {
                itemservice.showItemDetailByOpenItemId(context, callback, uiSettings, openItemId, itemType, exParams);
            }
        }
    }

}
