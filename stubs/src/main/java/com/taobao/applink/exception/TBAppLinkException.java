/* Stand-in for the AppLink SDK: a jump that can't be made. */
package com.taobao.applink.exception;

public class TBAppLinkException extends Exception {

    public TBAppLinkException(String message) {
        super(message);
    }
}
