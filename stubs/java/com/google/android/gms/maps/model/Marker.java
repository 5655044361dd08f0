/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK, a renderer that needs the Play
 * services host app), written from the app's callers: a marker kept in memory by the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    /** What a marker needs from its map: to be taken off it. */
    public interface Owner {
        void removeMarker(Marker marker);
    }

    private final String id;
    private final Owner owner;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private Object tag;
    private boolean removed;

    /**
     * Stand-in constructor (the real one is hidden): built by GoogleMap.addMarker.
     */
    public Marker(String id, Owner owner, MarkerOptions options) {
        this.id = id;
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Stand-in accessor (not in the real SDK): the icon given in the options. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.removeMarker(this);
        }
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + position + ", title=" + title + ", snippet=" + snippet + "}";
    }
}
