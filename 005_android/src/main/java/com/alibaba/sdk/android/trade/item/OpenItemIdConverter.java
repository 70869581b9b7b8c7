package com.alibaba.sdk.android.trade.item;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.util.CommonUtils;

/** Turns an open item id into the item id, through the security service. */
public final class OpenItemIdConverter {

    public static final OpenItemIdConverter INSTANCE = new OpenItemIdConverter();

    private OpenItemIdConverter() {
    }

    /** The item id, or null after telling callback ILLEGAL_PARAM when openItemId is missing or can't be resolved. */
    public Long toItemId(String openItemId, TradeProcessCallback callback) {
        Long itemId = openItemId == null ? null : TradeGlobals.securityService.analyzeItemId(openItemId);
        if (itemId == null) {
            CommonUtils.onFailure(callback, ResultCode.ILLEGAL_PARAM);
        }
        return itemId;
    }
}
