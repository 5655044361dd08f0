/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK, a renderer that needs the Play
 * services host app), written from the app's callers: a camera move, applied by the stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this move from the given one (tilt and bearing are kept). */
    CameraPosition applyTo(CameraPosition current) {
        float clamped = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
        return new CameraPosition(target, clamped, current.tilt, current.bearing);
    }
}
