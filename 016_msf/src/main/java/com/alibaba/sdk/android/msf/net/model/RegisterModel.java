/*
 * Single shared entry point for registration, forwarding register calls to an IRegister delegate
 * that defaults to RegisterTopImp and can be replaced with setIregister.
 */
package com.alibaba.sdk.android.msf.net.model;

import com.alibaba.sdk.android.msf.dto.MsfUserDTO;
import com.alibaba.sdk.android.msf.dto.ResultSdk;
import com.alibaba.sdk.android.msf.net.IRegister;
import com.alibaba.sdk.android.msf.net.top.RegisterTopImp;

public class RegisterModel implements IRegister{

	private static RegisterModel instance;
    private IRegister iregister;
    
    private RegisterModel() {
        initTop();
    }

    public static RegisterModel getInstance() {

        if (instance == null)
        	instance = new RegisterModel();

        return instance;

    }

	/**
	 * Creates the default delegate only when none is set.
	 */
	public void initTop() {
		if(null==iregister){
			iregister=new RegisterTopImp();
		}
	}
	
	

	public IRegister getIregister() {
		return iregister;
	}

	public void setIregister(IRegister iregister) {
		this.iregister = iregister;
	}

	/**
	 * Returns exactly the delegate's result, with no checks on the user data beforehand.
	 */
	@Override
	public ResultSdk<?> register(MsfUserDTO msfUserDTO) {
		ResultSdk<?> rs=iregister.register(msfUserDTO);
		return rs;
	}


}
