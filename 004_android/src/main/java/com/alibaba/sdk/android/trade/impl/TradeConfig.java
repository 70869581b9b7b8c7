/*
 * Holds process-wide trade settings in public static fields: a four-entry URL table for each H5
 * page, the currently selected URL of each page, and service references and identifiers read by
 * trade code such as TradeApi and ItemHelper. Each table is indexed by Environment ordinal, so its
 * entry order must match the enum's constant order, and the ONLINE entry is picked when the class
 * initializes. Static initializers run in textual order, so each table must stay above the
 * current* field that reads it. switchEnvironment later re-points all current* fields to another
 * index together. Templates holding %s are filled with String.format, e.g. SNAP_ID_URLS with item
 * id 12345 gives a URL ending in ?id=12345.
 */
package com.alibaba.sdk.android.trade.impl;

import com.alibaba.sdk.android.Environment;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.location.LocationService;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.security.AccessController;
import com.alibaba.sdk.android.security.SecurityGuardService;
import com.alibaba.sdk.android.web.CookieService;

/**
 * 淘宝api配置类
 */
public final class TradeConfig {

    // currentOrderConfirmUrl
    public static final String[] ORDER_CONFIRM_URLS = { // 确认订单
    "http://buy.waptest.tmall.com/order/confirmOrderWap.htm", // daily
    "http://buy.m.tmall.com/order/confirmOrderWap.htm", // online
    "http://buy.wapa.tmall.com/order/confirmOrderWap.htm", // pre
    "http://buy.waptest.tmall.com/order/confirmOrderWap.htm" }; // sandbox

    // currentBuyUrl
    public static final String[] BUY_URLS = { // 立即购买
    "http://h5.waptest.taobao.com/awp/base/buy.htm", // daily
    "http://h5.m.taobao.com/awp/base/buy.htm", // online
    "http://h5.wapa.taobao.com/awp/base/buy.htm", // pre
    "http://h5.waptest.taobao.com/awp/base/buy.htm" }; // sandbox

    // currentOrderUrl
    public static final String[] ORDER_URLS = { // 我的订单
    "http://h5.waptest.taobao.com/awp/base/order.htm", // daily
    "http://h5.m.taobao.com/awp/base/order.htm", // online
    "http://h5.wapa.taobao.com/awp/base/order.htm", // pre
    "http://h5.waptest.taobao.com/awp/base/order.htm" }; // sandbox

    // currentBagUrl
    public static final String[] BAG_URLS = { // 我的购物车
    "http://h5.waptest.taobao.com/awp/base/bag.htm", // daily
    "http://h5.m.taobao.com/awp/base/bag.htm", // online
    "http://h5.wapa.taobao.com/awp/base/bag.htm", // pre
    "http://h5.waptest.taobao.com/awp/base/bag.htm" }; // sandbox

    // currentSnapUrl
    public static final String[] SNAP_URLS = { // 商品展示（带title）
    "http://h5.waptest.taobao.com/cm/snap/index.html", // daily
    "http://h5.m.taobao.com/cm/snap/index.html", // online
    "http://h5.wapa.taobao.com/cm/snap/index.html", // pre
    "http://h5.waptest.tbsandbox.com/cm/snap/index.html" }; // sandbox

    // currentDetailUrl
    public static final String[] DETAIL_URLS = { // 天猫展示
    "http://detail.waptest.tmall.com/item.htm", // daily
    "http://detail.m.tmall.com/item.htm", // online
    "http://detail.wapa.tmall.com/item.htm", // pre
    "http://detail.tmall.waptest.tbsandbox.com/item.htm" }; // sandbox

    // currentPromotionUrl
    public static final String[] PROMOTION_URLS = { // 促销
    "http://ff.win.daily.taobao.net?des=promotions&cc=tae", // daily
    "http://ff.win.taobao.com?des=promotions&cc=tae", // online
    "http://ff.win.taobao.com?des=promotions&cc=tae", // pre
    "http://ff.win.daily.taobao.net?des=promotions&cc=tae" }; // sandbox

    // currentEticketDetailUrl
    public static final String[] EITICKET_DETAIL_URLS = { // 实时上链场景触发电子票等凭证拦截页，orderId替换即可。
    "http://bendi.waptest.taobao.com/coupon/q/eticket_detail.htm?isArchive=false&orderId=%s", // daily
    "http://bendi.m.taobao.com/coupon/q/eticket_detail.htm?isArchive=false&orderId=%s", // online
    "http://bendi.m.taobao.com/coupon/q/eticket_detail.htm?isArchive=false&orderId=%s", // pre
    "http://bendi.waptest.taobao.com/coupon/q/eticket_detail.htm?isArchive=false&orderId=%s" }; // sandbox

    // currentSnapIdUrl
    public static final String[] SNAP_ID_URLS = { // 商品展示（带id）
    "http://h5.waptest.taobao.com/cm/snap/index.html?id=%s", // daily
    "http://h5.m.taobao.com/cm/snap/index.html?id=%s", // online
    "http://h5.wapa.taobao.com/cm/snap/index.html?id=%s", // pre
    "http://h5.waptest.tbsandbox.com/cm/snap/index.html?id=%s" }; // sandbox

    // currentDetailIdUrl
    public static final String[] DETAIL_ID_URLS = { // 天猫展示
    "http://detail.waptest.tmall.com/item.htm?id=%s", // daily
    "http://detail.m.tmall.com/item.htm?id=%s", // online
    "http://detail.wapa.tmall.com/item.htm?id=%s", // pre
    "http://detail.tmall.waptest.tbsandbox.com/item.htm?id=%s" }; // sandbox

    // currentMapListUrl
    public static final String[] MAP_LIST_URLS = { // 线下店铺地图列表
    "http://wapp.waptest.taobao.com/place-map/map-list.html", // daily
    "http://h5.m.taobao.com/place-map/map-list.html", // online
    "http://wapp.wapa.taobao.com/place-map/map-list.html", // pre
    "http://wapp.waptest.tbsandbox.com/place-map/map-list.html" }; // sandbox

    // 确认订单
    public static String currentOrderConfirmUrl = ORDER_CONFIRM_URLS[Environment.ONLINE.ordinal()];
    // 立即购买
    public static String currentBuyUrl = BUY_URLS[Environment.ONLINE.ordinal()];
    // 我的订单
    public static String currentOrderUrl = ORDER_URLS[Environment.ONLINE.ordinal()];
    // 我的购物车
    public static String currentBagUrl = BAG_URLS[Environment.ONLINE.ordinal()];
    // 商品展示（带title）
    public static String currentSnapUrl = SNAP_URLS[Environment.ONLINE.ordinal()];
    // 天猫展示
    public static String currentDetailUrl = DETAIL_URLS[Environment.ONLINE.ordinal()];
    // 促销
    public static String currentPromotionUrl = PROMOTION_URLS[Environment.ONLINE.ordinal()];
    // 实时上链场景触发电子票等凭证拦截页，orderId替换即可。
    public static String currentEticketDetailUrl = EITICKET_DETAIL_URLS[Environment.ONLINE
            .ordinal()];
    // 商品展示（带id）
    public static String currentSnapIdUrl = SNAP_ID_URLS[Environment.ONLINE.ordinal()];
    // 天猫商品展示（带id）
    public static String currentDetailIdUrl = DETAIL_ID_URLS[Environment.ONLINE.ordinal()];
    // 线下店铺地图列表
    public static String currentMapListUrl = MAP_LIST_URLS[Environment.ONLINE.ordinal()];

    /** 环境. */
    public static int environmentIndex = Environment.ONLINE.ordinal();

    /** appkey. */
    public static String appKey;

    /** 安全服务. */
    public static SecurityGuardService securityGuardService;

    /** 登录服务. */
    public static LoginService loginService;

    /** rpc服务. */
    public static RpcService rpcService;

    /** appContext. */
    public static AppContext appContext;

    /**
     * This field and the ones below have no initializer and are not assigned in this class, so
     * each reads null until other code sets it.
     */
    public static CookieService cookieService;

    public static LocationService locationService;

    public static AccessController accessController;

    public static ExecutorService executorService;

    public static String sdkVersion;

    public static String clientTag;

    /**
     * Points every current* field at env's entry in its table; for an env whose ordinal is 2, each
     * field takes the third entry. A null env throws NullPointerException at ordinal(), and an
     * ordinal of 4 or more throws ArrayIndexOutOfBoundsException at the first lookup, before any
     * field changes.
     */
    public static void switchEnvironment(Environment env) {
        // The ordinal is the only link between Environment and the tables, so reordering the enum
        // constants changes which URLs each environment selects.
        int index = env.ordinal();

        // Each of the eleven tables needs its own line here; a table left out would keep its
        // ONLINE entry after a switch, out of step with the others.
        currentOrderConfirmUrl = ORDER_CONFIRM_URLS[index];
        currentBuyUrl = BUY_URLS[index];
        currentOrderUrl = ORDER_URLS[index];
        currentBagUrl = BAG_URLS[index];
        currentSnapUrl = SNAP_URLS[index];
        currentDetailUrl = DETAIL_URLS[index];
        currentPromotionUrl = PROMOTION_URLS[index];
        currentEticketDetailUrl = EITICKET_DETAIL_URLS[index];
        currentSnapIdUrl = SNAP_ID_URLS[index];
        currentDetailIdUrl = DETAIL_ID_URLS[index];
        currentMapListUrl = MAP_LIST_URLS[index];
    }

}
