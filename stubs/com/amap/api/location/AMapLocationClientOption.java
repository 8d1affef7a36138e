/*
 * Stand-in for AMap's AMapLocationClientOption (com.amap.api.location).
 */
package com.amap.api.location;

/**
 * Holds only the location mode, high accuracy until set.
 */
public class AMapLocationClientOption {

    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
    }
}
