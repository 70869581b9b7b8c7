package com.alibaba.sdk.android.msf.net;

import com.alibaba.sdk.android.msf.dto.ResultSdk;

/**
 * 上传图片, the reply's object is the image URL
 */
public interface IUploadPicture {

	ResultSdk<String> uploadPic(String img);
}
