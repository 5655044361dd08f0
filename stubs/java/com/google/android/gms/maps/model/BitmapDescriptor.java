/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK, a renderer that needs
 * the Play services host app), written from the app's callers: names the image of a marker (a drawable
 * resource id); nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in accessor (not in the real SDK): the drawable resource the marker would show. */
    public int getResourceId() {
        return resourceId;
    }
}
