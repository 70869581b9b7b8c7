package com.alibaba.sdk.android.ams.common.util;

import com.alibaba.sdk.android.ams.common.global.AmsGlobalHolder;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.SecurityGuardParamContext;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs request parameters: adds the package name and a timestamp, then "sign", the security SDK's
 * signature (HMAC-SHA1 with the app secret) of the parameters sorted by name as "k1=v1&k2=v2...".
 */
public class SignUtil {

    public static Map<String, String> generateRequestParameters(Map<String, String> params) {
        Map<String, String> sorted = new TreeMap<String, String>(params);
        sorted.put("packageName", AmsGlobalHolder.getPackageName());
        sorted.put("timestamp", String.valueOf(System.currentTimeMillis()));
        StringBuilder input = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            input.append(input.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        SecurityGuardParamContext context = new SecurityGuardParamContext();
        context.requestType = 3;
        context.paramMap = new HashMap<String, String>();
        context.paramMap.put("INPUT", input.toString());
        sorted.put("sign", SecurityGuardManager.getInstance(AmsGlobalHolder.getAndroidAppContext())
                .getSecureSignatureComp().signRequest(context, ""));
        return sorted;
    }
}
