package com.alibaba.sdk.android.trade.model;

/** An item to order: its (open) item id, SKU id and quantity. */
public class OrderItem {

    public String itemId;
    public String skuId;
    public Integer quantity;
}
