/*
 * Wires the trade plug-in into the SDK host at startup. syncStart copies the tracker id, app key
 * and plug-in configuration into TradeGlobals, then initializes the Taobao AppLink SDK, whose
 * signer calls back into TradeGlobals.securityService. start registers the trade, order, cart,
 * item, promotion, shop and global item services and copies the host's RPC, cookie, login,
 * executor, location, access, security and tlog services into TradeGlobals. It then registers
 * PayResultHandler, a URL override delegate, UI bus filters and handlers, and a listener for
 * degrade events. Classes such as TaokeTraceClient read these TradeGlobals fields, so they depend
 * on the matching start method having run.
 */
package com.alibaba.sdk.android.trade.impl;

import android.text.TextUtils;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.event.Event;
import com.alibaba.sdk.android.event.EventBus;
import com.alibaba.sdk.android.event.EventListener;
import com.alibaba.sdk.android.executor.ExecutorService;
import com.alibaba.sdk.android.globaltrade.GlobalItemService;
import com.alibaba.sdk.android.location.LocationService;
import com.alibaba.sdk.android.login.LoginService;
import com.alibaba.sdk.android.message.Message;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginSyncLifecycleAdapter;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.security.AccessController;
import com.alibaba.sdk.android.security.SecurityService;
import com.alibaba.sdk.android.system.RequestCode;
import com.alibaba.sdk.android.tlog.service.TlogService;
import com.alibaba.sdk.android.trace.AliSDKLogger;
import com.alibaba.sdk.android.trade.CartService;
import com.alibaba.sdk.android.trade.ItemService;
import com.alibaba.sdk.android.trade.OrderService;
import com.alibaba.sdk.android.trade.PromotionService;
import com.alibaba.sdk.android.trade.ShopService;
import com.alibaba.sdk.android.trade.TradeConfigs;
import com.alibaba.sdk.android.trade.TradeService;
import com.alibaba.sdk.android.trade.order.OrderServiceImpl;
import com.alibaba.sdk.android.trade.service.TradeServiceImpl;
import com.alibaba.sdk.android.trade.handler.BackActionHandler;
import com.alibaba.sdk.android.trade.handler.BaichuanH5Handler;
import com.alibaba.sdk.android.trade.handler.PayOverrideDelegate;
import com.alibaba.sdk.android.trade.handler.TaobaoH5Handler;
import com.alibaba.sdk.android.trade.handler.TaobaoNativeItemDetailHandler;
import com.alibaba.sdk.android.trade.handler.TaobaoH5ShopPageHandlerAction;
import com.alibaba.sdk.android.trade.handler.TaobaoNativeShopPageHandlerAction;
import com.alibaba.sdk.android.trade.navigation.ShopServiceImpl;
import com.alibaba.sdk.android.trade.ui.NativeTaobaoClientActivity;
import com.alibaba.sdk.android.ui.bus.MatchInfo;
import com.alibaba.sdk.android.ui.bus.UIBusInfoRegistry;
import com.alibaba.sdk.android.ui.bus.filter.FilterInfoBuilder;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfoBuilder;
import com.alibaba.sdk.android.ui.bus.handler.impl.DummyAcceptAlltHandlerAction;
import com.alibaba.sdk.android.ui.support.ActivityResultHandler;
import com.alibaba.sdk.android.util.TraceHelper;
import com.alibaba.sdk.android.web.CookieService;
import com.alibaba.sdk.android.webview.handler.OverrideURLHandler;
import com.alibaba.sdk.android.trade.item.ItemServiceImpl;
import com.alibaba.sdk.android.trade.promotion.PromotionServiceImpl;
import com.alibaba.sdk.android.globaltrade.init.GlobalTradeInitializer;
import com.alibaba.sdk.android.globaltrade.impl.GlobalItemDetailProvider;
import com.alibaba.sdk.android.trade.cart.CartServiceImpl;
import com.taobao.applink.TBAppLinkParam;
import com.taobao.applink.TBAppLinkSDK;
import com.taobao.applink.secret.TBAppLinkSecret;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both lifecycle interfaces; stop is empty, so nothing registered in start is undone
 * here.
 */
public class TradeLifecycleAdapter implements PluginLifecycleAdapter, PluginSyncLifecycleAdapter {

    @Override
    public void start(AppContext appContext, PluginContext pluginContext) {

        // Called first in start, before any registration; the filters and handlers below read
        // TradeGlobals lists such as tradeStartOverrideUrls, mapListUrls and addCartRedirectUrls.
        TradeGlobals.init(appContext, pluginContext);

        //检查有没有初始化taokePid
        if (TextUtils.isEmpty(TradeConfigs.defaultTaokePid)) {
            // An empty or null default pid (TextUtils.isEmpty covers both) only logs message 803;
            // registration continues, and syncStart passes the same value on to the AppLink SDK.
            AliSDKLogger.log("trade", Message.create(803));
        }

        // 注册trade服务
        Map<String, String> isvScope = Collections.singletonMap("$isv_scope$", "true");
        // Every trade service is registered with the same one-entry property map, $isv_scope$ set
        // to true; each Class array holds one interface, paired with a new implementation
        // instance.
        appContext.registerService(new Class[]{TradeService.class}, new TradeServiceImpl(), isvScope);
        appContext.registerService(new Class[]{OrderService.class}, new OrderServiceImpl(), isvScope);
        appContext.registerService(new Class[]{CartService.class}, new CartServiceImpl(), isvScope);
        appContext.registerService(new Class[]{ItemService.class}, new ItemServiceImpl(), isvScope);
        appContext.registerService(new Class[]{PromotionService.class}, new PromotionServiceImpl(), isvScope);
        appContext.registerService(new Class[]{ShopService.class}, new ShopServiceImpl(), isvScope);

        //国际服务 item detail 服务
        GlobalTradeInitializer.init(appContext);
        // GlobalTradeInitializer.init runs before the global item provider is created and
        // registered.
        appContext.registerService(new Class[]{GlobalItemService.class}, new GlobalItemDetailProvider(), isvScope);

        // These lookups copy host services into static TradeGlobals fields. TaokeTraceClient reads
        // rpcService and loginService from here, and the AppLink signer set up in syncStart reads
        // securityService, so those paths depend on this block having run.
        TradeGlobals.rpcService = appContext.getService(RpcService.class, null);
        TradeGlobals.cookieService = appContext.getService(CookieService.class, null);
        TradeGlobals.loginService = appContext.getService(LoginService.class, null);
        TradeGlobals.executorService = appContext.getService(ExecutorService.class, null);
        TradeGlobals.locationService = appContext.getService(LocationService.class, null);
        TradeGlobals.accessController = appContext.getService(AccessController.class, null);
        TradeGlobals.securityService = appContext.getService(SecurityService.class, null);
        // After the lookups, PayResultHandler is registered with requestCodeKey set to the decimal
        // string of RequestCode.OPEN_PAY. PayOverrideDelegate is then registered with the Android
        // context, the environment and the plug-in configuration.
        TradeGlobals.tlogService = appContext.getService(TlogService.class, null);

        // 注册支付结果处理器
        appContext.registerService(new Class[]{ActivityResultHandler.class}, new PayResultHandler(),
                Collections.singletonMap("requestCodeKey", String.valueOf(RequestCode.OPEN_PAY)));

        //注册URL拦截处理器
        appContext.registerService(new Class[]{OverrideURLHandler.class}, new PayOverrideDelegate(appContext.getAndroidContext(), appContext.getEnvironment(),pluginContext.getPluginConfigurations()), null);


        // Every filter and handler below goes through this one registry.
        UIBusInfoRegistry uiBusInfoRegistry = appContext.getService(UIBusInfoRegistry.class);
        //所有url自动加上ttid
        FilterInfoBuilder ttidAddAllFilterInfoBuilder = FilterInfoBuilder.newFilterInfo("ttidAddAllFilter");
        // The all match takes the HTTP and HTTPS schemes but no URL list, unlike the start and
        // pattern matches used below; this filter is set for scenario 1 only.
        ttidAddAllFilterInfoBuilder.addMatchInfo("ttidUrlsMatches", "all", MatchInfo.HTTP_HTTPS_SCHEMES, null);
        ttidAddAllFilterInfoBuilder.setFilterScenarios(new int[]{1});
        Map<String, Object> appendTtidParameterMapSet = new HashMap<String, Object>();
        // The value ${ttid} is stored as a literal template string, with mode update and cacheable
        // true; ttidFilter repeats the same four entries, so a change to the ttid rule must be
        // made in both maps.
        appendTtidParameterMapSet.put("key", "ttid");
        appendTtidParameterMapSet.put("value", "${ttid}");
        appendTtidParameterMapSet.put("mode", "update");
        appendTtidParameterMapSet.put("cacheable", "true");
        ttidAddAllFilterInfoBuilder.addFilterAction("addTTID", "updateParameter", appendTtidParameterMapSet);
        uiBusInfoRegistry.registerFilterInfo(ttidAddAllFilterInfoBuilder.getFilterInfo());

        //所有指定的url加上ttid
        FilterInfoBuilder ttidFilterInfoBuilder = FilterInfoBuilder.newFilterInfo("ttidFilter");
        // Applies the same ttid update in scenario 2, but only to URLs in tradeStartOverrideUrls
        // (match type start) and tradePatternOverrideUrls (match type pattern); tradeChannelParams
        // reuses both lists.
        ttidFilterInfoBuilder.addMatchInfo("ttidUrlsStartMatches", "start", MatchInfo.HTTP_HTTPS_SCHEMES, TradeGlobals.tradeStartOverrideUrls);
        ttidFilterInfoBuilder.addMatchInfo("ttidUrlsPatternMatches", "pattern", MatchInfo.HTTP_HTTPS_SCHEMES, TradeGlobals.tradePatternOverrideUrls);
        ttidFilterInfoBuilder.setFilterScenarios(new int[]{2});
        Map<String, Object> appendTtidSpecMapSet = new HashMap<String, Object>();
        appendTtidSpecMapSet.put("key", "ttid");
        appendTtidSpecMapSet.put("value", "${ttid}");
        appendTtidSpecMapSet.put("mode", "update");
        appendTtidSpecMapSet.put("cacheable", "true");
        ttidFilterInfoBuilder.addFilterAction("addTTID", "updateParameter", appendTtidSpecMapSet);
        uiBusInfoRegistry.registerFilterInfo(ttidFilterInfoBuilder.getFilterInfo());

        //所有map地图url加上经纬度
        FilterInfoBuilder locationFilterInfoBuilder = FilterInfoBuilder.newFilterInfo("locationFilter");
        // Applies in scenarios 1 and 2 to mapListUrls; the lat and lng entries use mode append and
        // carry no cacheable key, unlike the ttid and channel entries.
        locationFilterInfoBuilder.addMatchInfo("mapUrls", "start", MatchInfo.HTTP_HTTPS_SCHEMES, TradeGlobals.mapListUrls);
        locationFilterInfoBuilder.setFilterScenarios(new int[]{1, 2});
        Map<String, Object> appendLatitudeParameterMapSet = new HashMap<String, Object>();
        appendLatitudeParameterMapSet.put("key", "lat");
        appendLatitudeParameterMapSet.put("value", "${latitude}");
        appendLatitudeParameterMapSet.put("mode", "append");
        locationFilterInfoBuilder.addFilterAction("appendLatitude", "updateParameter", appendLatitudeParameterMapSet);
        Map<String, Object> appendLongitudeParameterMapSet = new HashMap<String, Object>();
        appendLongitudeParameterMapSet.put("key", "lng");
        appendLongitudeParameterMapSet.put("value", "${longitude}");
        appendLongitudeParameterMapSet.put("mode", "append");
        locationFilterInfoBuilder.addFilterAction("appendLongitude", "updateParameter", appendLongitudeParameterMapSet);
        uiBusInfoRegistry.registerFilterInfo(locationFilterInfoBuilder.getFilterInfo());

        //加入购物车后的处理
        HandlerInfoBuilder addCartHandlerInfoBuilder = HandlerInfoBuilder.newHandlerInfo("addCartHandler");
        // Sends URLs listed in addCartRedirectUrls to BackActionHandler. This is the only
        // registration here that sets setUIThread(true), and the only one with no scenario list.
        addCartHandlerInfoBuilder.addMatchInfo("addCartUrlMatches", "start", MatchInfo.HTTP_HTTPS_SCHEMES, TradeGlobals.addCartRedirectUrls);
        addCartHandlerInfoBuilder.setHandlerAction(BackActionHandler.class.getName());
        addCartHandlerInfoBuilder.setUIThread(true);
        uiBusInfoRegistry.registerHandlerInfo(addCartHandlerInfoBuilder.getHandlerInfo());

        //所有指定的url加上渠道参数
        FilterInfoBuilder tradeChannelParamsFilterInfoBuilder = FilterInfoBuilder.newFilterInfo("tradeChannelParams");
        tradeChannelParamsFilterInfoBuilder.addMatchInfo("tradeChannelParamsStartMatches", "start", MatchInfo.HTTP_HTTPS_SCHEMES, TradeGlobals.tradeStartOverrideUrls);
        tradeChannelParamsFilterInfoBuilder.addMatchInfo("tradeChannelParamsPatternMatches", "pattern", MatchInfo.HTTP_HTTPS_SCHEMES, TradeGlobals.tradePatternOverrideUrls);
        // Runs in scenarios 1 and 2 on the same two URL lists as ttidFilter and adds three
        // parameters through one filter.
        tradeChannelParamsFilterInfoBuilder.setFilterScenarios(new int[]{1, 2});
        // umpChannel
        Map<String, Object> appendUmpChannelParameterMapSet = new HashMap<String, Object>();
        appendUmpChannelParameterMapSet.put("key", "umpChannel");
        // umpChannel and u_channel share the template 1-${appKey}, mode addIfAbsent and cacheable
        // true; the template mirrors TradeGlobals.sdkVersion, which syncStart builds as 1- plus
        // the app key.
        appendUmpChannelParameterMapSet.put("value", "1-${appKey}");
        appendUmpChannelParameterMapSet.put("mode", "addIfAbsent");
        appendUmpChannelParameterMapSet.put("cacheable", "true");
        tradeChannelParamsFilterInfoBuilder.addFilterAction("addUmpChannel", "updateParameter", appendUmpChannelParameterMapSet);
        // u_channel
        Map<String, Object> appendUCCParameterMapSet = new HashMap<String, Object>();
        appendUCCParameterMapSet.put("key", "u_channel");
        appendUCCParameterMapSet.put("value", "1-${appKey}");
        appendUCCParameterMapSet.put("mode", "addIfAbsent");
        appendUCCParameterMapSet.put("cacheable", "true");
        tradeChannelParamsFilterInfoBuilder.addFilterAction("addU_channel", "updateParameter", appendUCCParameterMapSet);
        // isv_code
         Map<String, Object> appendISVCodeParameterMapSet = new HashMap<String, Object>();
        // isv_code uses mode update and no cacheable key, so it differs from the two channel
        // entries in both respects.
        appendISVCodeParameterMapSet.put("key", "isv_code");
        appendISVCodeParameterMapSet.put("value", "${isv_code}");
        appendISVCodeParameterMapSet.put("mode", "update");
        tradeChannelParamsFilterInfoBuilder.addFilterAction("addIsvCode", "updateParameter", appendISVCodeParameterMapSet);
        // register filter info
        uiBusInfoRegistry.registerFilterInfo(tradeChannelParamsFilterInfoBuilder.getFilterInfo());

        // 注册native详情处理器
        String[] showItemProtocolMatches = new String[]{"alisdkui://showItemDetailByItemId", "alisdkui://showTaokeItemDetailByItemId", "alisdkui://showItemDetailByOpenItemId", "alisdkui://showTaokeItemDetailByOpenItemId"};

        // Three handlers are registered for the same four alisdkui URLs, all in scenario 3, with
        // start matching and no scheme list.
        HandlerInfoBuilder nativeTaobaoItemDetailHandlerInfoBuilder = HandlerInfoBuilder.newHandlerInfo("nativeTaobaoItemDetailHandler");
        nativeTaobaoItemDetailHandlerInfoBuilder.addMatchInfo("showItemDetailMatches", "start", null, showItemProtocolMatches);
        nativeTaobaoItemDetailHandlerInfoBuilder.setHandlerAction(TaobaoNativeItemDetailHandler.class.getName());
        nativeTaobaoItemDetailHandlerInfoBuilder.setHanlderScenarios(new int[]{3});
        uiBusInfoRegistry.registerHandlerInfo(nativeTaobaoItemDetailHandlerInfoBuilder.getHandlerInfo());

        HandlerInfoBuilder baiChuanH5TaobaoItemDetailHandlerBuilder = HandlerInfoBuilder.newHandlerInfo("baiChuanH5TaobaoItemDetailHandler");
        baiChuanH5TaobaoItemDetailHandlerBuilder.addMatchInfo("showItemDetailMatches", "start", null, showItemProtocolMatches);
        baiChuanH5TaobaoItemDetailHandlerBuilder.setHandlerAction(BaichuanH5Handler.class.getName());
        baiChuanH5TaobaoItemDetailHandlerBuilder.setHanlderScenarios(new int[]{3});
        // Names nativeTaobaoItemDetailHandler in setHandlerOrder, and
        // taobaoH5TaobaoItemDetailHandler below names this one, so the three handlers form a
        // chain; these strings must equal the names given to newHandlerInfo, or the order no
        // longer refers to a registered handler.
        baiChuanH5TaobaoItemDetailHandlerBuilder.setHandlerOrder(null, null, new String[]{"nativeTaobaoItemDetailHandler"}, null);
        uiBusInfoRegistry.registerHandlerInfo(baiChuanH5TaobaoItemDetailHandlerBuilder.getHandlerInfo());

        HandlerInfoBuilder taobaoH5TaobaoItemDetailHandlerBuilder = HandlerInfoBuilder.newHandlerInfo("taobaoH5TaobaoItemDetailHandler");
        taobaoH5TaobaoItemDetailHandlerBuilder.addMatchInfo("showItemDetailMatches", "start", null, showItemProtocolMatches);
        taobaoH5TaobaoItemDetailHandlerBuilder.setHandlerAction(TaobaoH5Handler.class.getName());
        taobaoH5TaobaoItemDetailHandlerBuilder.setHanlderScenarios(new int[]{3});
        taobaoH5TaobaoItemDetailHandlerBuilder.setHandlerOrder(null, null, new String[]{"baiChuanH5TaobaoItemDetailHandler"}, null);
        uiBusInfoRegistry.registerHandlerInfo(taobaoH5TaobaoItemDetailHandlerBuilder.getHandlerInfo());

        // The shop page: the native client when installed, else the H5 shop page.
        String[] showShopProtocolMatches = new String[]{"alisdkui://showShopByShopId"};
        // The string nativeTaobaoShopHandlerInfoBuilder is the handler name, and the H5 shop
        // handler refers to it in setHandlerOrder, so the two must stay identical.
        HandlerInfoBuilder nativeTaobaoShopHandlerInfoBuilder = HandlerInfoBuilder.newHandlerInfo("nativeTaobaoShopHandlerInfoBuilder");
        nativeTaobaoShopHandlerInfoBuilder.addMatchInfo("showShopMatches", "start", null, showShopProtocolMatches);
        nativeTaobaoShopHandlerInfoBuilder.setHandlerAction(TaobaoNativeShopPageHandlerAction.class.getName());
        nativeTaobaoShopHandlerInfoBuilder.setHanlderScenarios(new int[]{3});
        uiBusInfoRegistry.registerHandlerInfo(nativeTaobaoShopHandlerInfoBuilder.getHandlerInfo());

        HandlerInfoBuilder h5TaobaoShopHandlerInfoBuilder = HandlerInfoBuilder.newHandlerInfo("h5TaobaoShopHandlerInfoBuilder");
        h5TaobaoShopHandlerInfoBuilder.addMatchInfo("showShopMatches", "start", null, showShopProtocolMatches);
        h5TaobaoShopHandlerInfoBuilder.setHandlerAction(TaobaoH5ShopPageHandlerAction.class.getName());
        h5TaobaoShopHandlerInfoBuilder.setHanlderScenarios(new int[]{3});
        h5TaobaoShopHandlerInfoBuilder.setHandlerOrder(null, null, new String[]{"nativeTaobaoShopHandlerInfoBuilder"}, null);
        uiBusInfoRegistry.registerHandlerInfo(h5TaobaoShopHandlerInfoBuilder.getHandlerInfo());

        HandlerInfoBuilder nativeTaobaoPreventPageHandlerInfoBuilder = HandlerInfoBuilder.newHandlerInfo("taobaoNativePreventHandler");
        // Matches every URL with the taobao or tmall scheme in scenario 2 and passes it to
        // DummyAcceptAlltHandlerAction; it is the only handler here whose first setHandlerOrder
        // argument is true.
        nativeTaobaoPreventPageHandlerInfoBuilder.addMatchInfo("taobaoProtocolMatches", "all", new String[]{"taobao", "tmall"}, null);
        nativeTaobaoPreventPageHandlerInfoBuilder.setHandlerAction(DummyAcceptAlltHandlerAction.class.getName());
        nativeTaobaoPreventPageHandlerInfoBuilder.setHanlderScenarios(new int[] {2});
        nativeTaobaoPreventPageHandlerInfoBuilder.setHandlerOrder(true, null, null, null);
        uiBusInfoRegistry.registerHandlerInfo(nativeTaobaoPreventPageHandlerInfoBuilder.getHandlerInfo());

        // 注册降级事件
        EventBus.getDefault().registerEventListener(new String[]{"rpc-degrade","init-degrade"}, new EventListener(){
            @Override
            public void onEvent(Event event) {
                // Either degrade event sets the plug-in's TRADE_DETAIL_MODE, which the item
                // service reads, to "taobaoNative".
                TradeGlobals.pluginConfigurations.setStringValue("TRADE_DETAIL_MODE", "taobaoNative");
            }
            // Returns EventBus.BACKGROUND_THREAD, which selects background delivery for this
            // listener for both event names.
            @Override
            public int getThreadModel() {
                return EventBus.BACKGROUND_THREAD;
            }
        });
    }

    @Override
    public void stop(AppContext appContext, PluginContext pluginContext) {
    }

    /**
     * Fills the TradeGlobals fields that need no other service: ttid from the user tracker id,
     * appContext, appKey, pluginConfigurations and sdkVersion.
     */
    public void syncStart(AppContext context, PluginContext pluginContext) {
        TradeGlobals.ttid = context.getUserTrackerId();
        TradeGlobals.appContext = context;
        // Built as 1- plus the app key; for example, app key 12345 gives 1-12345.
        TradeGlobals.sdkVersion = "1-" + context.getAppKey();
        TradeGlobals.appKey = context.getAppKey();
        TradeGlobals.pluginConfigurations = pluginContext.getPluginConfigurations();

        // 初始化手淘AppLink SDK
        TBAppLinkSDK taobaoSDK = TBAppLinkSDK.getInstance();
        // The AppLink SDK gets the app key, the back URL from NativeTaobaoClientActivity and the
        // default taoke pid. The pid is also set again through setPid, and the tag is the default
        // ISV code.
        TBAppLinkParam tbAppLinkParam = new TBAppLinkParam(context.getAppKey(), NativeTaobaoClientActivity.getActivityBackUrl(), TradeConfigs.defaultTaokePid,
                "");
        tbAppLinkParam.setPid(TradeConfigs.defaultTaokePid);
        tbAppLinkParam.setTag(TradeConfigs.defaultISVCode);
        // Falls back to bc when the plug-in configuration has no taobaoNativeSource value.
        tbAppLinkParam.setSource(pluginContext.getPluginConfigurations().getStringValue("taobaoNativeSource", "bc"));
        tbAppLinkParam.setUtdid(context.getUserTrackerId());
        // The AppLink utdid is the user tracker id, the same value stored in TradeGlobals.ttid
        // above, while its TTID comes from TraceHelper.webTTID instead.
        tbAppLinkParam.setTTID(TraceHelper.webTTID);
        taobaoSDK.init(tbAppLinkParam);

        taobaoSDK.setJumpFailedMode(TBAppLinkSDK.JumpFailedMode.NONE);

        taobaoSDK.setTaoAppLinkSecret(new TBAppLinkSecret() {
            @Override
            public final String sign(String stringToSign) {
                // Reads TradeGlobals.securityService on every call rather than at setup, so
                // signing relies on start having looked up SecurityService by the time the AppLink
                // SDK asks for a signature.
                return TradeGlobals.securityService.signTopOld(stringToSign);
            }
        });
    }

}
