// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Screen pixels <-> map points, Web Mercator: the whole world is 256 * 2^zoom pixels wide and the
 * map's centre is at the middle of the view.
 */
public class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2, zoom);
    }

    /** Longitude to x in 0..1 of the world's width. */
    static double x(double lng) {
        return (lng + 180.0) / 360.0;
    }

    /** Latitude to y in 0..1 of the world's height (0 at the top). */
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lng(double x) {
        return x * 360.0 - 180.0;
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public Point toScreenLocation(LatLng p) {
        double size = worldSize(map.zoom);
        double px = (x(p.longitude) - x(map.target.longitude)) * size + map.width() / 2.0;
        double py = (y(p.latitude) - y(map.target.latitude)) * size + map.height() / 2.0;
        return new Point((int) Math.round(px), (int) Math.round(py));
    }

    public LatLng fromScreenLocation(Point p) {
        double size = worldSize(map.zoom);
        double x = x(map.target.longitude) + (p.x - map.width() / 2.0) / size;
        double y = y(map.target.latitude) + (p.y - map.height() / 2.0) / size;
        return new LatLng(lat(y), lng(x));
    }
}
