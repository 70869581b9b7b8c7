/* Stand-in for the VOD upload SDK's session description; 027's client interface names it and nothing more. */
package com.alibaba.sdk.android.vod.upload.session;

public class VodSessionCreateInfo {
}
