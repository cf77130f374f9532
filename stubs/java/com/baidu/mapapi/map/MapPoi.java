// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A labelled place on the base map. The stand-in draws no places, so none is ever handed out. */
public class MapPoi {
    String name;
    LatLng position;

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }
}
