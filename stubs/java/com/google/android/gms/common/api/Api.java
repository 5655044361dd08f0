/*
 * Stand-in for com.google.android.gms.common.api.Api (Google Play services), written from the app's
 * callers: only a named token handed to GoogleApiClient.Builder.addApi (e.g. LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
