/*
 * Carries the ids of orders whose payment succeeded and of those whose payment failed, and can be
 * passed through a Parcel, for example inside an Intent. CREATOR rebuilds an instance by reading
 * the two lists back in the same order that writeToParcel writes them.
 */
package com.alibaba.sdk.android.trade.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 交易结果
 * <p>
 * 显示交易结果的示例:
 * <pre>
 *   {@link com.alibaba.sdk.android.trade.model.TradeResult} tradeResult = new {@link com.alibaba.sdk.android.trade.model.TradeResult}();
 *   tradeResult.paySuccessOrders = new ArrayList<>();
 *   tradeResult.paySuccessOrders.add(12345L);  // 成功支付的订单id
 *   tradeResult.payFailedOrders = new ArrayList<>();
 *   tradeResult.payFailedOrders.add(123456L);  // 未成功支付的订单id
 * </pre>
 *
 * @see {@link com.alibaba.sdk.android.trade.callback.TradeProcessCallback#onPaySuccess(TradeResult)}
 */
public class TradeResult implements Parcelable {

    public static final Parcelable.Creator<TradeResult> CREATOR = new Parcelable.Creator<TradeResult> () {
        @Override
        public TradeResult[] newArray(int size) {
            return new TradeResult[size];
        }

        @Override
        public TradeResult createFromParcel(Parcel arg0) {
            TradeResult tradeResult = new TradeResult();
            // The read order must match writeToParcel, success list first and then failed list;
            // swapping either side would swap the two lists. A null list is written by Parcel as a
            // marker and comes back as null.
            tradeResult.paySuccessOrders = arg0.readArrayList(Long.class.getClassLoader());
            tradeResult.payFailedOrders = arg0.readArrayList(Long.class.getClassLoader());
            return tradeResult;
        };
    };

    /**
     * 支付成功的订单ids
     */
    public List<Long> paySuccessOrders;

    /**
     * 支付失败的订单ids
     */
    public List<Long> payFailedOrders;

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(paySuccessOrders);
        dest.writeList(payFailedOrders);
    }
}
