package com.alibaba.sdk.android.trade.model;

/** An order item with its ids resolved. */
public class InternalOrderItem {

    public Long itemId;
    public Long skuId;
    public Integer quantity;

    @Override
    public String toString() {
        return "InternalOrderItem{itemId=" + itemId + ", skuId=" + skuId + ", quantity=" + quantity + "}";
    }
}
