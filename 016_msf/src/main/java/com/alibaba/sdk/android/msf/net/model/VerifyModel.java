/*
 * Single shared entry point for sign-in, picture upload and identity verification. Each call goes
 * to its own delegate: SignTopImp, UploadPicTureTopImp or IdentifyTopImp, all created in the
 * constructor. The class has no setters, so these three defaults are the only delegates it ever
 * uses.
 */
package com.alibaba.sdk.android.msf.net.model;

import com.alibaba.sdk.android.msf.dto.IdentifyCodeReqDTO;
import com.alibaba.sdk.android.msf.dto.MsfIdentifyDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.IIdentify;
import com.alibaba.sdk.android.msf.net.ISign;
import com.alibaba.sdk.android.msf.net.IUploadPicture;
import com.alibaba.sdk.android.msf.net.top.IdentifyTopImp;
import com.alibaba.sdk.android.msf.net.top.SignTopImp;
import com.alibaba.sdk.android.msf.net.top.UploadPicTureTopImp;

public class VerifyModel implements ISign,IUploadPicture,IIdentify{
    private static VerifyModel instance;
    private ISign isign;
    private IUploadPicture iuploadpic;
    private IIdentify iidentify;
    
    private VerifyModel() {
        initTop();
    }

    /**
     * Creates the instance on first call and returns that same object afterwards.
     */
    public static VerifyModel getInstance() {

        if (instance == null)
            instance = new VerifyModel();

        return instance;

    }
    

    /**
     * Each delegate is built only if still null; after construction all three are set.
     */
    public void initTop() {

        if(null==isign){
        	isign=new SignTopImp();
        }
        if(null==iuploadpic){
        	iuploadpic=new UploadPicTureTopImp();
        }
        if(null==iidentify){
        	iidentify=new IdentifyTopImp();
        }
    }

	/**
	 * Hands the image string to the upload delegate and returns its string result.
	 */
	@Override
	public ResultSdk<String> uploadPic(String img) {
		return iuploadpic.uploadPic(img);
	}
	/**
	 * Forwards the identity record to the identify delegate unchanged.
	 */
	@Override
	public ResultSdk<String> identify(MsfIdentifyDTO midto) {
		return iidentify.identify(midto);
	}
	/**
	 * Forwards the code request to the sign delegate.
	 */
	@Override
	public ResultSdk<String> sign(IdentifyCodeReqDTO codeReq) {
		return isign.sign(codeReq);
	}
	
}
