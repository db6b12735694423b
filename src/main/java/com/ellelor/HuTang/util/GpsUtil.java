package com.ellelor.HuTang.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * 定位服务
 */
public class GpsUtil {

    /**
     * True when location is on, by GPS or by network.
     */
    public static boolean isOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
