// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

/** A change of the map status; BaiduMap.setMapStatus works out the new status from the current one. */
public class MapStatusUpdate {
    final MapStatus status;
    final LatLngBounds bounds;
    final float zoom;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds, float zoom) {
        this.status = status;
        this.bounds = bounds;
        this.zoom = zoom;
    }
}
