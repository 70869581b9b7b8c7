/*
 * Opens the my-orders page in a deferred task that CommonUtils.startInitWaitTask runs under the
 * name "api_showMyOrders". Two page params choose the URL. "status" picks an entry of
 * TtidTable.ttids for values 0 to 4. "allOrder" decides whether a condition carrying that entry
 * and the app key is appended.
 */
package com.alibaba.sdk.android.trade.myorders;

import android.app.Activity;

import com.alibaba.sdk.android.task.AbsRunnable;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.impl.OrderHelper;
import com.alibaba.sdk.android.trade.impl.TradeGlobals;
import com.alibaba.sdk.android.trade.page.Page;
import com.alibaba.sdk.android.util.CommonUtils;

public final class MyOrdersNavigator {
	
	public static final MyOrdersNavigator INSTANCE = new MyOrdersNavigator();

	public final void showMyOrders(final Page page, final Activity activity, final TradeProcessCallback callback){
		CommonUtils.startInitWaitTask(activity, callback, new AbsRunnable() {
					
					@Override
					public final void runWithoutException() {
						// 查找状态
						int statusIndex = page.params.get("status") == null ? 0 : (Integer) page.params.get("status");
						String url = TradeGlobals.myOrdersUrl;
						// A missing status counts as 0. Any value outside 0..4 takes the else
						// branch, which keeps only the part of myOrdersUrl before its "?".
						if(statusIndex >= 0 && statusIndex < 5){
								// A missing allOrder counts as true, so by default the plain
								// format with the ttids entry is used.
								boolean allOrder = page.params.get("allOrder") == null ? true : (Boolean) page.params.get("allOrder");
								 if ( !allOrder ) {// 显示百川订单，追加百川信息
									String attributes = "{\"extra\":{\"attributes\":{\"ttid\":\"%s\"}}}";
									url = String.format(url+"&condition="+attributes, TtidTable.ttids[statusIndex], TradeGlobals.appKey);
								} else {
									url = String.format(TradeGlobals.myOrdersUrl, TtidTable.ttids[statusIndex]);
								}
						} else {// 否则去掉url中的查询参数
							url = url.substring(0, url.indexOf("?"));
						}
						OrderHelper.showPageDefault(activity, callback, url);
					}
		}, "api_showMyOrders");
	}
	
}
