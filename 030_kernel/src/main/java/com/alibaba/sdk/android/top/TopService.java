package com.alibaba.sdk.android.top;

import com.alibaba.sdk.android.model.Result;

import java.util.Map;

/** Calls the TOP open API: the parameters name the method and its arguments. */
public interface TopService {

    Result<String> invoke(Map<String, String> params);
}
