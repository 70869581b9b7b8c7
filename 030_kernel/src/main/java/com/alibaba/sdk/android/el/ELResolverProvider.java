package com.alibaba.sdk.android.el;

/** Gives the value of an expression key (the "key" it is registered with), such as "latitude". */
public interface ELResolverProvider {

    Object getValue(String key);
}
