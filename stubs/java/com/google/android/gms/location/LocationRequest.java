package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest (stubs/): the LocationManager behind it takes the
 * interval; it has no fastest interval.
 */
public class LocationRequest {
    private long interval;

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationRequest setFastestInterval(long fastestInterval) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
