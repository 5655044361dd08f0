/*
 * Wraps one GoogleApiClient for the fused location provider and relays its connection and location
 * events to a single LocationCallback. connect starts the client. Once it connects and fine or
 * coarse location permission is held, updates are requested every 30 seconds at high accuracy.
 * Each update is cached in lastLocation and then passed on. setListener must be called before
 * connecting, because onConnected, onConnectionFailed and onLocationChanged call the listener
 * without a null check.
 */
package com.zalratra.android.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zalratra.android.application.MHCClinicLocatorApplication;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient
		.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {
	private static LocationManager instance;

	private GoogleApiClient client;
	private LocationCallback listener;
	private Location lastLocation;

	private LocationManager(Context context) {
		client = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	public static interface LocationCallback {
		public void onLocationChanged(Location location);

		public void onConnectionFailed(ConnectionResult result);

		public void onConnected(Bundle bundle);
	}

	/**
	 * Synchronized, so concurrent first calls build only one client. The client is built from the
	 * application context held by MHCClinicLocatorApplication.
	 */
	public static synchronized LocationManager getInstance() {
		if (instance == null) {
			instance = new LocationManager(MHCClinicLocatorApplication.appContext);
		}
		return instance;
	}

	public void setListener(LocationCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onConnected(Bundle bundle) {
		try {
			Log.d("LocationManager", "onConnected");
			// Without any location permission the listener is not notified
			if (ContextCompat.checkSelfPermission(client.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
					.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(client.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
					.PERMISSION_GRANTED) {
				return;
			}
			LocationRequest mLocationRequest = new LocationRequest();
			mLocationRequest.setInterval(30000); // update interval in milliseconds
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// This object receives the updates itself through onLocationChanged, which caches each
			// one.
			LocationServices.FusedLocationApi.requestLocationUpdates(client,
					mLocationRequest, this);
			Location loc = getLastLocation();
			if (loc != null) {
				Log.d("LocationManager", "lastLocation latitude: " + String.valueOf
						(loc.getLatitude()));
				Log.d("LocationManager", "lastLocation longitude: " + String.valueOf
						(loc.getLongitude()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even when permission is missing or the request above threw, so the caller always
		// learns of the connection; without permission, no updates were requested.
		listener.onConnected(bundle);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("LocationManager", "onConnectionSuspended");
	}

	public void connect() {
		client.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("LocationManager", "onConnectionFailed");
		listener.onConnectionFailed(result);
	}

	public void disconnect() {
		client.disconnect();
	}

	/**
	 * Returns null when neither permission is granted. With permission, a null fix from the
	 * provider falls back to the cached update. An exception also returns the cache, which is null
	 * until the first update arrives.
	 */
	public Location getLastLocation() {
		try {
			// Location permission check
			if (ContextCompat.checkSelfPermission(client.getContext(), Manifest.permission
					.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(client.getContext(), Manifest.permission
					.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(client);
				if (lastLoc == null) {
					lastLoc = lastLocation;
				}
				return lastLoc;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return lastLocation;
		}
		return null;
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("LocationManager", "onLocationChanged");
		this.lastLocation = location;
		listener.onLocationChanged(location);
	}
}
