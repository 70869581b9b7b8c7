/*
 * Keeps the AMap location client running and forwards every successful fix to the supplied Handler
 * as a LOCATIONONCE message. The constructor builds a continuous high-accuracy client, registers
 * this object as its listener and starts it at a one-second interval. The first successful fix
 * widens the interval on the shared option object to ten minutes, and restartLocation sets it back
 * to one second. Failures are kept as text for getLocateError, and destoryLocation releases the
 * client.
 */
package com.alibaba.sdk.android.msf.common.location;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.msf.common.MsfEvent;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class AmapLocationHelper implements AMapLocationListener {
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
    private Activity mactivity;
    private Handler mhandler;
    /**
     * Empty until a failed callback arrives; later successes do not clear it, so it holds the most
     * recent failure.
     */
    private String locateError = "";

    public AmapLocationHelper(Activity activity, Handler msfhandler){
        mactivity = activity;
        mhandler = msfhandler;
    	initLocation();
    }

    /**
     * Needs the client created in initLocation, so it must not be called after destoryLocation.
     */
    public void restartLocation(){
        if(locationOption != null) {
            locationOption.setInterval(1000);
        }
        locationClient.stopLocation();
        locationClient.startLocation();
    }

    private void initLocation()
    {
    	//初始化client，并且注册定位结果回调函数
		locationClient = new AMapLocationClient(mactivity.getApplicationContext());
		locationOption = new AMapLocationClientOption();

        // 设置定位模式为高精度模式
        locationOption.setOnceLocation(false);
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(locationOption);
		locationClient.setLocationListener(this);

        // The option and listener are set first so that the very first callback reaches
        // onLocationChanged.
        restartLocation();
    }

    public void destoryLocation(){
        if (null != locationClient) {
            locationClient.onDestroy();
            // Nulling both fields makes a second call do nothing.
            locationClient = null;
            locationOption = null;
        }
    }

	public void onLocationChanged(AMapLocation amapLocation) {
        if(amapLocation!=null){
            if( amapLocation.getErrorCode() == 0 ) {
                // 定位成功后改为每隔10分钟更新一次位置
                locationOption.setInterval(10*60*1000);
                if (mhandler != null) {
                    Message msg = new Message();
                    // Receivers match on what LOCATIONONCE, and obj carries the AMapLocation.
                    msg.what = MsfEvent.LOCATIONONCE;
                    msg.obj = amapLocation;
                    mhandler.sendMessage(msg);
                }
            }else{
                Log.e("AmapError","location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
                // Stored as code, dash, info; for example error code 12 with info text T becomes
                // "12-T".
                locateError =amapLocation.getErrorCode()+"-"+amapLocation.getErrorInfo();
            }
        }else{
            locateError ="callbackreturnempty";
        }
	}

    public String getLocateError(){
        return locateError;
    }
}
