package com.alibaba.sdk.android.media.upload;

/**
 * The caller's source of upload tokens (AK mode); the policy is the upload's, or null when only
 * the app key is wanted.
 */
public interface TokenGenerator {

    String generateToken(UploadPolicy policy);
}
