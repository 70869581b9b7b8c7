/*
 * Holds one location fix with its status, provider and address details in public fields that
 * callers fill in, and turns it into a JSONObject through toJSONData. Serialization writes only
 * fields that are set, meaning nonzero numbers and non-empty strings. mBearing is written under
 * "heading" and mCityName under "city", while mCityCode and mPoiId are never written. Equality is
 * decided by accuracy, latitude and longitude alone.
 */
package com.alibaba.sdk.android.msf.common.location;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TMLocation {

    public TMLocationStatus mStatus;
    public Provider mProvider;
    public double mLongitude;
    public double mLatitude;
    public double mAccuracy;
    public double mAltitude;
    public double mBearing;
    //行政区划代码
    public String mAreaCode;
    //具体信息
    public String mProvince;
    public String mCityCode;
    public String mCityName;
    public String mDistrict;
    public String mRoad;
    public String mPoiName;
    public String mPoiId;
    public String mAddress;

    public JSONObject toJSONData(){
        try {
            JSONObject data = new JSONObject();
            JSONObject status = new JSONObject();
            if(mStatus != null) {
                status.put("code", mStatus.mErrorCode);
                status.put("msg", mStatus.mErrorMessage);
                data.put("status", status);
            }
            if(mProvider != null) {
                data.put("provider", mProvider.toString());
            }
            // Zero counts as unset here, so a coordinate of exactly 0.0 is left out of the JSON.
            if(mLatitude!=0){
                data.put("latitude", mLatitude);
            }
            if(mLongitude!=0){
                data.put("longitude", mLongitude);
            }
            if(mAccuracy!=0){
                data.put("accuracy", mAccuracy);
            }
            if(mAltitude!=0){
                data.put("altitude", mAltitude);
            }
            if(mBearing!=0){
                data.put("heading", mBearing);
            }
            if(!TextUtils.isEmpty(mAreaCode)) {
                data.put("areaCode", mAreaCode);
            }
            if(!TextUtils.isEmpty(mProvince)) {
                data.put("province", mProvince);
            }
            if(!TextUtils.isEmpty(mCityName)) {
                data.put("city", mCityName);
            }
            if(!TextUtils.isEmpty(mDistrict)) {
                data.put("district", mDistrict);
            }
            if(!TextUtils.isEmpty(mPoiName)) {
                data.put("poiName", mPoiName);
            }
            if(!TextUtils.isEmpty(mAddress)) {
                data.put("address", mAddress);
            }
            if(!TextUtils.isEmpty(mRoad)) {
                data.put("road", mRoad);
            }

            return data;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * toString yields the short label written under "provider"; for example MIXED_PROVIDER gives
     * "lbs".
     */
    public static enum Provider{
        GPS_PROVIDER("gps"),
        NETWORK_PROVIDER("network"),
        MIXED_PROVIDER("lbs");

        private String provide;
        Provider(String provide){
            this.provide = provide;
        }

        @Override
        public String toString() {
            return provide;
        }
    }


    /**
     * Uses exact == on accuracy, latitude and longitude, so two fixes at the same point with
     * different addresses are equal. A NaN field never matches, and then only the same instance is
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj!=null && obj instanceof TMLocation){

            TMLocation other = (TMLocation)obj;

            if(this.mAccuracy == other.mAccuracy && this.mLatitude == other.mLatitude && this.mLongitude == other.mLongitude){
                return true;
            }

        }

        return super.equals(obj);
    }
}
