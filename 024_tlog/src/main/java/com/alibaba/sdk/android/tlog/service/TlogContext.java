/*
 * Holds process-wide static state shared by the tlog classes: TlogServiceImpl.init sets
 * appContext, TlogLifecycleAdapter.start sets the upload, RPC and plugin-configuration handles,
 * and each uploadLogFile call replaces the listener, so readers see null until those run.
 */
package com.alibaba.sdk.android.tlog.service;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.tlog.file.TlogFileUploadListener;
import com.alibaba.sdk.android.upload.UploadService;

public class TlogContext {

    public static String tlogFilePath = "";
    public static AppContext appContext;
    public static UploadService uploadService;
    public static RpcService rpcService;
    public static PluginConfigurations pluginConfigurations;
    public static String realTimeUploadTlogConfig;
    public static TlogFileUploadListener tlogFileUploadListener = null;
}
