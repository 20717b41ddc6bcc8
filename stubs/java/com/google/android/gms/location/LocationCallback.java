package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationCallback (stubs/).
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
