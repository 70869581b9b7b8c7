/*
 * Carries the order IDs a payment reported as succeeded or failed, and lets that pair pass through
 * an Android Parcel; the two lists are written and read back in one fixed order.
 */
package com.alibaba.sdk.android.opentrade.callback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TradeResult implements Parcelable {

    public List<Long> paySuccessOrders;
    public List<Long> payFailedOrders;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The success list goes first; createFromParcel reads in this same order, so swapping
        // either side would mix the two lists.
        dest.writeList(this.paySuccessOrders);
        dest.writeList(this.payFailedOrders);
    }

    public static final Parcelable.Creator<TradeResult> CREATOR = new Creator<TradeResult>() {
        @Override
        public TradeResult[] newArray(int size) {
            return new TradeResult[size];
        }

        @Override
        public TradeResult createFromParcel(Parcel source) {
            TradeResult result = new TradeResult();

            result.paySuccessOrders = source.readArrayList(Long.class.getClassLoader());
            result.payFailedOrders = source.readArrayList(Long.class.getClassLoader());

            return result;
        }
    };
}
