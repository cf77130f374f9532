/*
 * Stand-in for the Google Maps SDK's Polyline (called members only). remove() takes it off its
 * map (through the remover the map gives it, the stand-in's own); the get... accessors let the map
 * draw it and a test read it back.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final Runnable remover;

    public Polyline(PolylineOptions options, Runnable remover) {
        this.points = new ArrayList<LatLng>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.remover = remover;
    }

    public void remove() {
        remover.run();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
