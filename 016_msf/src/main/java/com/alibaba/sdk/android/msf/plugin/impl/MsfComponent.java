/*
 * Plugin lifecycle hook. On start it fetches the TopService from the app context and registers an
 * MsfServiceImpl built on it as the MsfService provider, with an ISV-scope property. It also keeps
 * the app key and RpcService in static fields, which other code reads through the static getters.
 * On stop it unregisters that service.
 */
package com.alibaba.sdk.android.msf.plugin.impl;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.msf.plugin.MsfService;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.plugin.PluginLifecycleException;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.top.TopService;

import java.util.Collections;

public class MsfComponent implements PluginLifecycleAdapter {

	private ServiceRegistration serviceRegistration;
	/**
	 * Because it is static, it holds "" until start runs and keeps its last value after stop, as
	 * rpcService does.
	 */
	private static String appKey = "";
	private static RpcService rpcService;

	@Override
	public void start(AppContext context, PluginContext plugin)
			throws PluginLifecycleException {
		// 获取前置插件提供的服务
		TopService topService = context.getService(TopService.class, null);

		// 注册当前插件提供的服务 (以供后面的其他插件使用)
		serviceRegistration = context.registerService(new Class[]{MsfService.class},
				new MsfServiceImpl(topService),
				Collections.singletonMap("$isv_scope$", "true"));
		appKey = context.getAppKey();
		rpcService = context.getService(RpcService.class, null);
	}

	@Override
	public void stop(AppContext context, PluginContext plugin)
			throws PluginLifecycleException {
		// Guards a stop that comes without a prior registration from start.
		if(serviceRegistration != null) {
			// 退订服务...
			serviceRegistration.unregister();
		}
	}

	public static String getAppKey(){
		return appKey;
	}

	public static RpcService getRpcService(){
		return rpcService;
	}
}
