/* Stand-in for the fastjson API: its unchecked error. */
package com.alibaba.fastjson;

public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}
