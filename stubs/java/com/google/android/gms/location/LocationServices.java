package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services' LocationServices (stubs/): the fused provider hands on to Android's
 * LocationManager.
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
