/*
 * Starts the trade plugin. It switches TradeConfig to the app's environment and registers the
 * order, cart, item, promotion and global item services. It then copies shared services and
 * identifiers from the app context into TradeConfig's static fields, and registers the payment
 * result handler and three URL handlers. The URL handlers and the taoke trace read these
 * TradeConfig fields, so start must run before they are used; stop does nothing.
 */
package com.alibaba.sdk.android.trade.impl;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.globaltrade.GlobalItemService;
import com.alibaba.sdk.android.location.LocationService;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.security.AccessController;
import com.alibaba.sdk.android.security.SecurityGuardService;
import com.alibaba.sdk.android.trade.CartService;
import com.alibaba.sdk.android.trade.ItemService;
import com.alibaba.sdk.android.trade.OrderService;
import com.alibaba.sdk.android.trade.PromotionService;
import com.alibaba.sdk.android.trade.cart.CartServiceImpl;
import com.alibaba.sdk.android.trade.handler.LocationUrlHandler;
import com.alibaba.sdk.android.trade.handler.TradePayUrlHandler;
import com.alibaba.sdk.android.trade.handler.TtidUrlHandler;
import com.alibaba.sdk.android.trade.item.ItemServiceImpl;
import com.alibaba.sdk.android.trade.order.OrderServiceImpl;
import com.alibaba.sdk.android.trade.promotion.PromotionServiceImpl;
import com.alibaba.sdk.android.ui.support.ActivityResultHandler;
import com.alibaba.sdk.android.web.CookieService;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;

import java.util.Collections;
import java.util.Map;

public class TradeLifecycleAdapter implements PluginLifecycleAdapter {
    @Override
    public void start(AppContext context, PluginContext pluginContext) {
        // The environment is applied before any service or handler is created.
        TradeConfig.switchEnvironment(context.getEnvironment());
        // The same $isv_scope$=true property map is shared by all five service registrations.
        Map<String, String> props = Collections.singletonMap("$isv_scope$", "true");
        context.registerService(new Class[]{OrderService.class}, new OrderServiceImpl(), props);
        context.registerService(new Class[]{CartService.class}, new CartServiceImpl(), props);
        context.registerService(new Class[]{ItemService.class}, new ItemServiceImpl(), props);
        context.registerService(new Class[]{PromotionService.class}, new PromotionServiceImpl(), props);
        // Global trade setup runs before its item service is registered.
        com.alibaba.sdk.android.globaltrade.init.GlobalTradeInitializer.initialize(context);
        context.registerService(new Class[]{GlobalItemService.class}, new com.alibaba.sdk.android.globaltrade.item.ItemServiceImpl(), props);
        // LocationUrlHandler checks locationService for null before use, whereas TaokeTraceManager
        // calls rpcService directly.
        TradeConfig.rpcService = context.getService(RpcService.class, null);
        TradeConfig.appKey = context.getAppKey();
        TradeConfig.cookieService = context.getService(CookieService.class, null);
        TradeConfig.loginService = context.getService(LoginService.class, null);
        TradeConfig.securityGuardService = context.getService(SecurityGuardService.class, null);
        TradeConfig.clientTag = context.getUserTrackerId();
        TradeConfig.appContext = context;
        TradeConfig.executorService = context.getService(ExecutorService.class, null);
        TradeConfig.locationService = context.getService(LocationService.class, null);
        TradeConfig.accessController = context.getService(AccessController.class, null);
        // For example, an app key K gives the version string 1-K.
        TradeConfig.sdkVersion = "1-" + context.getAppKey();
        context.registerService(new Class[]{ActivityResultHandler.class}, new PayResultHandler(), Collections.singletonMap("requestCodeKey", "4"));
        // TradePayUrlHandler chooses its payment route in its constructor, so the checks for the
        // Alipay SDK and the pro activity happen once, here at plugin start.
        context.registerService(new Class[]{OverrideURLHandler.class}, new TradePayUrlHandler(context.getAndroidContext(), context.getEnvironment(), pluginContext.getPluginConfigurations()), null);
        context.registerService(new Class[]{OverrideURLHandler.class}, new TtidUrlHandler(), null);
        context.registerService(new Class[]{OverrideURLHandler.class}, new LocationUrlHandler(), null);
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext) {
    }
}
