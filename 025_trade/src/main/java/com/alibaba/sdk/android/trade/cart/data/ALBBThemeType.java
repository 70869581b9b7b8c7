/*
 * Two theme choices, daytime and evening, as plain enum constants.
 */
package com.alibaba.sdk.android.trade.cart.data;

public enum ALBBThemeType {
    /**
     * 0- 白天模式
     */
    ALBBThemeTypeDaytime,
    /**
     * 1-  夜晚模式
     */
    ALBBThemeTypeEvening
}
