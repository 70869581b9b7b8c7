/* Stand-in for the vendor hot-patch loader: the result of loading a patch. */
package com.taobao.hotpatch.patch;

public class PatchResult {

    public static final int FILE_NOT_FOUND = 1;
    public static final int FILE_INVALID = 2;

    private final boolean success;
    private final int errocode;
    private final String errorInfo;

    public PatchResult(boolean success, int errocode, String errorInfo) {
        this.success = success;
        this.errocode = errocode;
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrocode() {
        return errocode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
