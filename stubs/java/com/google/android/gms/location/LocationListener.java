/*
 * Stand-in for com.google.android.gms.location.LocationListener (Google Play services location), written
 * from the app's callers: receives the fixes of FusedLocationApi.requestLocationUpdates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
