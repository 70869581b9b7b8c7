package com.alibaba.sdk.android.hotpatch;

/** The results of verifying and loading a patch, as reported. */
public class HotPatchResultCode {

    public static final int SUCCESS = 0;
    /** The package is not the one announced (its MD5 differs) or can't be read. */
    public static final int ERROR_PACKAGE_INVALID = 1001;
    /** The package is not signed by the certificate that the patch response gave. */
    public static final int ERROR_PACKAGE_REJECTED = 1002;
    public static final int ERROR_LOAD_EXCEPTION = 1003;
}
