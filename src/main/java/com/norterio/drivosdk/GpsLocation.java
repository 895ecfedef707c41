package com.norterio.drivosdk;

import android.location.Location;

/**
 * One location fix as the trip recorder hands it to GPSCoordinate.
 */
public final class GpsLocation {
    public final long timestamp;
    public final double lat;
    public final double lon;
    public final float speed;

    public GpsLocation(Location location) {
        this.timestamp = location.getTime();
        this.lat = location.getLatitude();
        this.lon = location.getLongitude();
        this.speed = location.getSpeed();
    }
}
