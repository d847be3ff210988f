/*
 * Gets one location fix for a web page and reports it through the page's
 * autoCallbackEvent.onGeoLocation. genLocation works on a new thread: it checks that GPS or
 * network location is on, then starts a single-shot, high-accuracy AMap client. The client's
 * listener converts the fix when coordinate is 0 and reports it. Success sends a map with
 * longitude and latitude; every failure sends a map with a single "result" key holding a message.
 */
package com.quick.jsbridge.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.util.gis.CoordMath;
import com.quick.core.util.gis.MyLatLngPoint;
import com.quick.jsbridge.view.IQuickFragment;

import java.util.HashMap;
import java.util.Map;

public class LocationUtils {
    public static int coordinate = 1;//坐标系 0为wgs84 1为国测局

    /**
     * 获取定位信息，默认火星坐标系
     */
    public static void genLocation(IQuickFragment quickFragment) {
        // Runs on a new thread, so the provider checks and client setup happen off the caller's
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Failure map shared by the provider check, the listener's error path and the
                // catch block, each of which sets only the "result" key.
                Map<String, Object> result = new HashMap<>();
                LocationManager locationManager = (LocationManager) quickFragment.getPageControl().getActivity().getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                locationManager.getBestProvider(criteria, true);

                //检查GPS是否开启
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // Either provider being on is enough to continue; with both off, the page gets the
                // GPS-not-open text and no client is created.
                if (!gpsEnabled && !networkEnabled) {
                    result.put("result", quickFragment.getPageControl().getContext().getString(R.string.toast_gps_not_open));
                    quickFragment.getWebloaderControl().autoCallbackEvent.onGeoLocation(result);
                } else {
                    try {
                        // Any exception thrown while building, configuring or starting the client
                        // is reported as the failure message in the catch block.
                        AMapLocationClient locationClient = new AMapLocationClient(quickFragment.getPageControl().getActivity().getApplicationContext());
                        AMapLocationClientOption option = new AMapLocationClientOption();
                        option.setNeedAddress(false);//地址开关
                        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
                        option.setOnceLocation(true);//单次定位
                        locationClient.setLocationOption(option);

                        locationClient.setLocationListener(new AMapLocationListener() {
                            @Override
                            public void onLocationChanged(AMapLocation aMapLocation) {
                                // One fix is all the client is for, so it is released here.
                                locationClient.onDestroy();
                                // A non-zero error code means no fix: AMap's error text is sent
                                // and no coordinates are.
                                if (aMapLocation.getErrorCode() != 0) {
                                    result.put("result", aMapLocation.getErrorInfo());
                                    quickFragment.getWebloaderControl().autoCallbackEvent.onGeoLocation(result);
                                    return;
                                }
                                // AMap supplies GCJ-02 coordinates, which pass through unchanged
                                // with the default coordinate of 1; with coordinate 0, gcj2wgs
                                // converts them to WGS84.
                                MyLatLngPoint point = new MyLatLngPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                                if (coordinate == 0) {
                                    point = CoordMath.gcj2wgs(point);
                                }

                                // Success uses a fresh map holding only longitude and latitude,
                                // never the "result" key.
                                Map<String, Object> locationMap = new HashMap<>();
                                locationMap.put("longitude", point.getLng());
                                locationMap.put("latitude", point.getLat());
                                quickFragment.getWebloaderControl().autoCallbackEvent.onGeoLocation(locationMap);
                            }
                        });
                        // Returns immediately; the fix arrives later in onLocationChanged, once,
                        // because setOnceLocation is on.
                        locationClient.startLocation();
                    } catch (Exception ex) {
                        // getLocalizedMessage can be null, in which case null is sent as the
                        // result value.
                        result.put("result", ex.getLocalizedMessage());
                        quickFragment.getWebloaderControl().autoCallbackEvent.onGeoLocation(result);
                    }
                }

            }
        }).start();
    }
}
