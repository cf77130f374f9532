// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {
    List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xff0000ff;
    int width = 5;

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
        changed();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setColor(int color) {
        this.color = color;
        changed();
    }

    public int getColor() {
        return color;
    }

    public void setWidth(int width) {
        this.width = width;
        changed();
    }

    public int getWidth() {
        return width;
    }
}
