package com.alibaba.sdk.android.opentrade;

import android.app.Activity;

import com.alibaba.sdk.android.opentrade.callback.CreateOrderCallback;
import com.alibaba.sdk.android.opentrade.callback.TradeProcessCallback;

import java.util.Map;

/**
 * 提供商户创建订单,并支付订单相关能力
 */
public interface OpenTradeService {

    /**
     * 调用后台服务创建订单
     *
     * @param activity 当前页面
     * @param isvOrderId 商户订单ID
     * @param itemId 商品ID
     * @param itemTitle 商品标题
     * @param amount 支付金额
     * @param data 附加数据
     * @param callback 处理回调
     */
    void createOrder(Activity activity, String isvOrderId, Long itemId, String itemTitle,
                     Long amount, Map<String, Object> data, final CreateOrderCallback callback);

    /**
     * 调用支付宝在线支付，支付订单
     *
     * @param activity 当前页面
     * @param orderId 交易订单ID
     * @param isvOrderId 商户订单ID
     * @param outPayId 外部支付ID
     * @param amount 支付金额
     * @param timeout 交易超时时间,格式如60m
     * @param callback 处理回调
     */
    void showPayOrder(Activity activity, Long orderId, String isvOrderId, String outPayId, long amount,
                                String timeout, final TradeProcessCallback callback);


}
