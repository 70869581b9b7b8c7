/*
 * Stand-in for the dexposed method-hook runtime (a vendor SDK with native parts): a hook's
 * callbacks and the call they see.
 */
package com.taobao.android.dexposed;

public abstract class XC_MethodHook {

    /** One hooked call: its receiver, its arguments and the result it gives. */
    public static class MethodHookParam {
        public Object thisObject;
        public Object[] args;
        private Object result;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }
    }

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }
}
