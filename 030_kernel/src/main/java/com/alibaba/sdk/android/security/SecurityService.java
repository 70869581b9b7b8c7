package com.alibaba.sdk.android.security;

/** The kernel's security functions over SecurityGuard. */
public interface SecurityService {

    /** The item id that an id given to the app stands for: a number as is, an open item id decoded; null if neither. */
    Long analyzeItemId(String itemId);

    /** The signature of text for the open platform's old signing scheme. */
    String signTopOld(String text);
}
