/*
 * Exercises the UI bus: how MatchInfo matches URLs, the order in which registered handlers run for
 * a request, and how filter actions rewrite a URL's query. Handlers and filters go into the
 * UIBusInfoRegistry obtained from AlibabaSDK. UIBus.getDefault() then runs them against a
 * UIBusRequest, selected by its url and scenario. Each handler is a Recording, which appends its
 * name to the shared calls list, so the list shows both which handlers ran and in what order.
 */
package com.alibaba.sdk.android.ui.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.ui.bus.filter.FilterInfoBuilder;
import com.alibaba.sdk.android.ui.bus.handler.HandlerAction;
import com.alibaba.sdk.android.ui.bus.handler.HandlerContext;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfo;
import com.alibaba.sdk.android.ui.bus.handler.HandlerInfoBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UIBusTest {

    /**
     * Shared by every Recording instance, so each step clears it before the execute whose calls it
     * checks.
     */
    static final List<String> calls = new ArrayList<String>();

    /** Records its handler's name; handles the request when the name ends with "!". */
    public static class Recording implements HandlerAction {
        final String name;

        /**
         * register passes only this class's name, so the bus builds the instance itself; the name
         * it records comes from the HandlerInfo it is built with.
         */
        public Recording(HandlerInfo info) {
            name = info.name;
        }

        @Override
        public boolean execute(HandlerContext handlerContext) {
            calls.add(name);
            // Returning true ends the chain, which is why "done!" is the last name recorded in the
            // ordering test.
            return name.endsWith("!");
        }
    }

    @Test
    public void matchTypesCompareTheUrlWithOrWithoutItsScheme() {
        // "start" compares the value with the start of the URL after its scheme, so a query may
        // follow. With the HTTP/HTTPS schemes an ftp URL fails, and so does a host that lacks the
        // "h5." prefix.
        String[] trade = {"h5.m.taobao.com/awp/base/bag.htm"};
        assertTrue(new MatchInfo("s", "start", MatchInfo.HTTP_HTTPS_SCHEMES, trade).matches("https://h5.m.taobao.com/awp/base/bag.htm?a=1"));
        assertFalse(new MatchInfo("s", "start", MatchInfo.HTTP_HTTPS_SCHEMES, trade).matches("ftp://h5.m.taobao.com/awp/base/bag.htm"));
        assertFalse(new MatchInfo("s", "start", MatchInfo.HTTP_HTTPS_SCHEMES, trade).matches("http://m.taobao.com/awp/base/bag.htm"));
        // "pattern" treats the value as a regular expression over the URL without its scheme:
        // "shop1.m.tmall.com/" fits it, while a taobao host does not.
        String[] tmall = {"[^.]+.tmall.com[.]*"};
        assertTrue(new MatchInfo("p", "pattern", MatchInfo.HTTP_HTTPS_SCHEMES, tmall).matches("http://shop1.m.tmall.com/"));
        assertFalse(new MatchInfo("p", "pattern", MatchInfo.HTTP_HTTPS_SCHEMES, tmall).matches("http://h5.m.taobao.com/"));
        // "all" with no values accepts any URL whose scheme is in the list.
        assertTrue(new MatchInfo("a", "all", new String[]{"taobao", "tmall"}, null).matches("tmall://page"));
        assertFalse(new MatchInfo("a", "all", new String[]{"taobao", "tmall"}, null).matches("http://page"));
        // With no schemes given, the value is compared with the whole URL, scheme included.
        assertTrue(new MatchInfo("u", "start", null, new String[]{"alisdkui://showItemDetailByItemId"}).matches("alisdkui://showItemDetailByItemId"));
    }

    @Test
    public void handlersRunInTheirOrderPreferredFirstUntilOneHandles() {
        UIBusInfoRegistry registry = AlibabaSDK.getService(UIBusInfoRegistry.class);
        register(registry, "done!", null, null, new String[]{"plain"}, null);
        register(registry, "plain", null, null, null, new int[]{3});
        register(registry, "other-scenario!", true, null, null, new int[]{2});
        register(registry, "early", null, new String[]{"plain"}, null, new int[]{3});
        register(registry, "top", true, null, null, new int[]{3});
        register(registry, "never", null, null, null, null);

        calls.clear();
        // Trace: top (first), then early (before plain), then plain, then done!, which returns
        // true and stops the chain.
        assertTrue(UIBus.getDefault().execute(request(null)));
        assertEquals("[top, early, plain, done!]", calls.toString());

        calls.clear();
        // Preferred handlers run ahead of everything, in the order given, even ahead of "first"
        // handlers and against early's before rule; the remaining top and then done! follow.
        assertTrue(UIBus.getDefault().execute(request(new String[]{"plain", "early"})));
        assertEquals("[plain, early, top, done!]", calls.toString());
    }

    @Test
    public void filterActionsUpdateAppendOrAddWhatIsAbsent() {
        // One filter with four updateParameter actions, for http(s) URLs that start with
        // a.example/, applied in scenario 1 only.
        FilterInfoBuilder builder = FilterInfoBuilder.newFilterInfo("f");
        builder.addMatchInfo("m", "start", MatchInfo.HTTP_HTTPS_SCHEMES, new String[]{"a.example/"});
        builder.setFilterScenarios(new int[]{1});
        // ${ttid} and ${appKey} are filled by the SDK; ${isv_code} comes from the request's
        // ui_contextParams map set below.
        builder.addFilterAction("u", "updateParameter", action("ttid", "${ttid}", "update"));
        builder.addFilterAction("p", "updateParameter", action("tag", "x-${isv_code}", "append"));
        builder.addFilterAction("i", "updateParameter", action("ch", "1-${appKey}", "addIfAbsent"));
        // ${nothing} names no known value, and neither expected URL gains a "lost" parameter.
        builder.addFilterAction("n", "updateParameter", action("lost", "${nothing}", "update"));
        AlibabaSDK.getService(UIBusInfoRegistry.class).registerFilterInfo(builder.getFilterInfo());

        UIBusRequest request = new UIBusRequest();
        request.scenario = 1;
        request.url = "http://a.example/p?ttid=old&tag=t&ch=keep#sku";
        request.extraParams = new HashMap<String, Object>(Collections.singletonMap("ui_contextParams",
                Collections.singletonMap("isv_code", "v")));
        // update replaces ttid=old. append keeps tag=t and adds a second tag after the existing
        // query. addIfAbsent leaves ch=keep alone, and the #sku fragment stays last.
        assertEquals("http://a.example/p?ttid=VqQ0ZXNhTVsDAE1dJ2yl3rT2&tag=t&ch=keep&tag=x-v#sku", UIBus.getDefault().doFilters(request));
        request.url = "http://a.example/q";
        // On a URL without a query, all three parameters are added in action order.
        assertEquals("http://a.example/q?ttid=VqQ0ZXNhTVsDAE1dJ2yl3rT2&tag=x-v&ch=1-23082328", UIBus.getDefault().doFilters(request));
        request.scenario = 2;
        // Scenario 2 is not among the filter's scenarios, so the URL comes back unchanged.
        assertEquals("http://a.example/q", UIBus.getDefault().doFilters(request));
    }

    static void register(UIBusInfoRegistry registry, String name, Boolean first, String[] before, String[] after, int[] scenarios) {
        HandlerInfoBuilder builder = HandlerInfoBuilder.newHandlerInfo(name);
        builder.addMatchInfo("m", "start", null, new String[]{name.equals("never") ? "other://" : "test://"});
        builder.setHandlerAction(Recording.class.getName());
        builder.setHanlderScenarios(scenarios);
        // first, before and after go straight into the handler info; the ordering test depends on
        // them.
        builder.setHandlerOrder(first, before, after, null);
        registry.registerHandlerInfo(builder.getHandlerInfo());
    }

    static UIBusRequest request(String[] preferred) {
        UIBusRequest request = new UIBusRequest();
        request.url = "test://x";
        request.scenario = 3;
        request.preferredHandlers = preferred;
        return request;
    }

    /**
     * The parameter map of one updateParameter action: key is the query parameter, value may hold
     * ${...} placeholders, and mode is update, append or addIfAbsent.
     */
    static Map<String, Object> action(String key, String value, String mode) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("key", key);
        params.put("value", value);
        params.put("mode", mode);
        return params;
    }
}
