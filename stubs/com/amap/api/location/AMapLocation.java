/*
 * Stand-in for AMap's AMapLocation (com.amap.api.location): a position fix with its error code (0 for a fix)
 * and the place it is at.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";
    private String address = "";
    private String city = "";
    private String poiName = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getPoiName() {
        return poiName;
    }

    void setError(int code, String info) {
        errorCode = code;
        errorInfo = info;
    }

    void setPlace(String poiName, String address, String city) {
        this.poiName = poiName;
        this.address = address;
        this.city = city;
    }
}
