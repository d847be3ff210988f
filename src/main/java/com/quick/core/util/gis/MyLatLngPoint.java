/*
 * An immutable latitude/longitude pair; the values are stored exactly as given, with no range
 * check.
 */
package com.quick.core.util.gis;

/**
 * A latitude/longitude pair in degrees.
 */
public class MyLatLngPoint {
    private final double lat;
    private final double lng;

    public MyLatLngPoint(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
