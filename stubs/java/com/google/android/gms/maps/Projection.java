/*
 * Stand-in for the Google Maps SDK's Projection (called members only): turns map points into
 * view pixels and back for the camera and view size it was made with (Web Mercator, a world
 * 256 dp wide at zoom 0, camera target at the view's centre, no tilt or bearing).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final int width, height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double[] xy = screen(location);
        return new Point((int) Math.round(xy[0]), (int) Math.round(xy[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom, density);
        double x = mercatorX(camera.target.longitude) + (point.x - width / 2.0) / size;
        double y = mercatorY(camera.target.latitude) + (point.y - height / 2.0) / size;
        return new LatLng(latitudeOf(y), x * 360.0 - 180.0);
    }

    /** Exact pixel position (the stand-in renderer's own). */
    double[] screen(LatLng location) {
        double size = worldSize(camera.zoom, density);
        double dx = mercatorX(location.longitude) - mercatorX(camera.target.longitude);
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = mercatorY(location.latitude) - mercatorY(camera.target.latitude);
        return new double[]{width / 2.0 + dx * size, height / 2.0 + dy * size};
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - mercatorY) * 2 * Math.PI)));
    }
}
