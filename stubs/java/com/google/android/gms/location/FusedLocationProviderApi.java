/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi (Google Play services location),
 * written from the app's callers: the fused provider lives in the Play services host app, so the
 * stand-in (LocationServices.FusedLocationApi) reads and follows the device's own
 * android.location.LocationManager instead.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
