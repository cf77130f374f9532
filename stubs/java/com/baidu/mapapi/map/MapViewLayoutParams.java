// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/** Places a child of MapView at a map point: its bottom centre sits yOffset pixels below the point. */
public class MapViewLayoutParams extends FrameLayout.LayoutParams {
    public static final int ALIGN_CENTER_HORIZONTAL = 1;
    public static final int ALIGN_BOTTOM = 2;

    public enum ELayoutMode {
        mapMode
    }

    public LatLng position;
    public int yOffset;
    public int alignX = ALIGN_CENTER_HORIZONTAL;
    public int alignY = ALIGN_BOTTOM;
    public ELayoutMode layoutMode = ELayoutMode.mapMode;

    MapViewLayoutParams() {
        super(WRAP_CONTENT, WRAP_CONTENT);
    }

    public static class Builder {
        private final MapViewLayoutParams params = new MapViewLayoutParams();

        public Builder position(LatLng position) {
            params.position = position;
            return this;
        }

        public Builder yOffset(int yOffset) {
            params.yOffset = yOffset;
            return this;
        }

        public Builder align(int alignX, int alignY) {
            params.alignX = alignX;
            params.alignY = alignY;
            return this;
        }

        public Builder layoutMode(ELayoutMode mode) {
            params.layoutMode = mode;
            return this;
        }

        public MapViewLayoutParams build() {
            MapViewLayoutParams p = new MapViewLayoutParams();
            p.position = params.position;
            p.yOffset = params.yOffset;
            p.alignX = params.alignX;
            p.alignY = params.alignY;
            p.layoutMode = params.layoutMode;
            return p;
        }
    }
}
