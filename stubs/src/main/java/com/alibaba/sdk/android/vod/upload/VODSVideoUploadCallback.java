/* Stand-in for the VOD upload SDK's upload callback; 027's client interface names it and nothing more. */
package com.alibaba.sdk.android.vod.upload;

public interface VODSVideoUploadCallback {
}
