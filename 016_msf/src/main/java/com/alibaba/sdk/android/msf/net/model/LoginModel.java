/*
 * Single shared entry point for login and for sending login verification codes. Two delegates,
 * created in the constructor as LoginTopImp and SendLonginCodeTopImp, do the actual work. The
 * public methods forward to them unchanged. Setters replace either delegate or the shared instance
 * itself.
 */
package com.alibaba.sdk.android.msf.net.model;

import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.ILogin;
import com.alibaba.sdk.android.msf.net.ISendLoginCode;
import com.alibaba.sdk.android.msf.net.top.LoginTopImp;
import com.alibaba.sdk.android.msf.net.top.SendLonginCodeTopImp;

public class LoginModel implements ILogin,ISendLoginCode{
    private static LoginModel instance;
    /**用户登陆**/
    private ILogin ilogin;
    /**发送登录验证码**/
    private ISendLoginCode sendlogincode;

    
    private LoginModel() {
        initTop();
    }

    /**
     * Creates the instance on first use; later calls return the same object until setInstance
     * replaces it.
     */
    public static LoginModel getInstance() {

        if (instance == null)
            instance = new LoginModel();

        return instance;

    }

	/**
	 * Fills only delegates that are still null, so a replacement set earlier is kept.
	 */
	public void initTop() {
		if(null==ilogin){
			ilogin=new LoginTopImp();
		}
		if(null==sendlogincode){
			sendlogincode=new SendLonginCodeTopImp();
		}
	}
	

    public void setIlogin(ILogin ilogin) {
		this.ilogin = ilogin;
	}

	/**
	 * Overwrites the shared instance; passing null makes the next getInstance build a fresh one
	 * with default delegates.
	 */
	public static void setInstance(LoginModel instance) {
		LoginModel.instance = instance;
	}

	public void setSendlogincode(ISendLoginCode sendlogincode) {
		this.sendlogincode = sendlogincode;
	}

    /*登录时发送验证码*/
	@Override
	public ResultSdk<?> sendlogincode(String moblie,Integer len) {
		
		return sendlogincode.sendlogincode(moblie, len);
	}

	@Override
	public ResultSdk<MsfUserDTO> login(MsfUserDTO msfUserDTO) {
		return ilogin.login(msfUserDTO);
	}

}
