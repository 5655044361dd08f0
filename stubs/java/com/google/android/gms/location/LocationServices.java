/*
 * Stand-in for com.google.android.gms.location.LocationServices (Google Play services location), written
 * from the app's callers: the real fused location provider runs in the Play services host app, which
 * cannot run here. FusedLocationApi answers from Android's own android.location.LocationManager (the
 * last known gps/network fix; in a Robolectric run ShadowLocationManager sets it) and forwards that
 * manager's updates, on the main looper, to the app's listener while the client stays connected.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new DeviceLocationApi();

    private LocationServices() {
    }

    private static final String[] PROVIDERS = {
            android.location.LocationManager.GPS_PROVIDER,
            android.location.LocationManager.NETWORK_PROVIDER
    };

    private static final class DeviceLocationApi implements FusedLocationProviderApi {
        /** The device listener standing for each app listener, so a listener is registered only once. */
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        private static android.location.LocationManager deviceManager(GoogleApiClient client) {
            return (android.location.LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * The newest of the device's last gps and network fixes, or null when it has none.
         */
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            android.location.LocationManager manager = deviceManager(client);
            Location best = null;
            for (String provider : PROVIDERS) {
                Location location;
                try {
                    location = manager.getLastKnownLocation(provider);
                } catch (IllegalArgumentException e) {
                    // provider not present on this device
                    continue;
                }
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            removeLocationUpdates(client, listener);

            final android.location.LocationManager manager = deviceManager(client);
            final android.location.LocationListener deviceListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            List<String> available = manager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (available.contains(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0f, deviceListener, Looper.getMainLooper());
                }
            }
            registered.put(listener, deviceListener);
            client.addDisconnectAction(new Runnable() {
                @Override
                public void run() {
                    if (registered.get(listener) == deviceListener) {
                        registered.remove(listener);
                    }
                    manager.removeUpdates(deviceListener);
                }
            });
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener deviceListener = registered.remove(listener);
            if (deviceListener != null) {
                deviceManager(client).removeUpdates(deviceListener);
            }
        }
    }
}
