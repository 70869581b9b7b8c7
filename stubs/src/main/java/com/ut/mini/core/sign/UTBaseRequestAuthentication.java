/* Stand-in for the UT analytics SDK (com.ut.mini): the app key and secret its requests are signed with. */
package com.ut.mini.core.sign;

public class UTBaseRequestAuthentication {

    private final String appKey;
    private final String appSecret;

    public UTBaseRequestAuthentication(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }
}
