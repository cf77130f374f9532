// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

/** Something drawn on the map; it stays until remove(). */
public class Overlay {
    BaiduMap map;
    int zIndex;

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }

    public int getZIndex() {
        return zIndex;
    }

    void changed() {
        if (map != null) {
            map.overlaysChanged();
        }
    }
}
