// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

/** A view shown above a point of the map; the map adds it as a child of its MapView. */
public class InfoWindow {
    final View view;
    LatLng position;
    final int yOffset;
    BaiduMap shownOn;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        if (shownOn != null) {
            shownOn.showInfoWindow(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public View getView() {
        return view;
    }
}
