package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Play services' LocationListener (Play services is a host app that is not here):
 * receives the fixes asked for with {@link FusedLocationProviderApi#requestLocationUpdates}.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
