/*
 * Stand-in for the Google Maps SDK's Marker (called members only). It keeps what the caller sets
 * and tells its map (Host, the stand-in's own) so the map redraws and keeps one info window open.
 * The get... accessors let the map draw it and a test read it back.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    public interface Host {
        void onMarkerChanged(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float rotation;
    private final float anchorU, anchorV, infoWindowAnchorU, infoWindowAnchorV;

    public Marker(MarkerOptions options, Host host) {
        this.host = host;
        // A null position is kept here, and setPosition accepts null too; the SDK throws
        // IllegalArgumentException for both.
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.rotation = options.rotation;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.infoWindowAnchorU = options.infoWindowAnchorU;
        this.infoWindowAnchorV = options.infoWindowAnchorV;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        host.onMarkerChanged(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
        host.onMarkerChanged(this);
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.onMarkerChanged(this);
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        host.onMarkerChanged(this);
    }

    public float getRotation() {
        return rotation;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }
}
