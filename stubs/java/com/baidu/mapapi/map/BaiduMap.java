// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView. It keeps its status (centre, zoom), overlays, info window and my-location
 * data in memory; the status changes at once, and the status listener is told afterwards on the
 * main thread, only when something really changed.
 */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MAX_ZOOM = 21f;
    private static final float MIN_ZOOM = 4f;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    LatLng target = new LatLng(39.915, 116.404);
    float zoom = 12f;
    private float rotate;
    private int mapType = MAP_TYPE_NORMAL;
    final List<Overlay> overlays = new ArrayList<Overlay>();
    InfoWindow infoWindow;
    boolean myLocationEnabled;
    MyLocationData myLocationData;
    private boolean loaded;

    private OnMapStatusChangeListener statusListener;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerListener;
    private OnMapLoadedCallback loadedCallback;

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    int width() {
        int w = mapView.getWidth();
        return w > 0 ? w : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        int h = mapView.getHeight();
        return h > 0 ? h : mapView.getResources().getDisplayMetrics().heightPixels;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        overlaysChanged();
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        overlaysChanged();
    }

    void overlaysChanged() {
        mapView.invalidate();
    }

    /** The markers whose position lies inside the bounds. */
    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> list = new ArrayList<Marker>();
        for (Overlay o : overlays) {
            if (o instanceof Marker && bounds.contains(((Marker) o).position)) {
                list.add((Marker) o);
            }
        }
        return list;
    }

    public void setMapStatus(MapStatusUpdate update) {
        LatLng newTarget = target;
        float newZoom = zoom;
        if (update.status != null) {
            if (update.status.target != null) {
                newTarget = update.status.target;
            }
            if (!Float.isNaN(update.status.zoom)) {
                newZoom = update.status.zoom;
            }
        } else if (update.bounds != null) {
            LatLng ne = update.bounds.northeast, sw = update.bounds.southwest;
            double x1 = Projection.x(sw.longitude), x2 = Projection.x(ne.longitude);
            double y1 = Projection.y(ne.latitude), y2 = Projection.y(sw.latitude);
            newTarget = new LatLng(Projection.lat((y1 + y2) / 2), Projection.lng((x1 + x2) / 2));
            double fitX = x2 - x1 > 0 ? width() / ((x2 - x1) * 256.0) : Double.MAX_VALUE;
            double fitY = y2 - y1 > 0 ? height() / ((y2 - y1) * 256.0) : Double.MAX_VALUE;
            double fit = Math.min(fitX, fitY);
            newZoom = fit == Double.MAX_VALUE ? MAX_ZOOM : (float) (Math.log(fit) / Math.log(2));
        } else if (!Float.isNaN(update.zoom)) {
            newZoom = update.zoom;
        }
        newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        if (newTarget.equals(target) && newZoom == zoom) {
            return;
        }
        target = newTarget;
        zoom = newZoom;
        mapView.requestLayout();
        mapView.invalidate();
        final MapStatus status = getMapStatus();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null) {
                    statusListener.onMapStatusChangeStart(status);
                    statusListener.onMapStatusChange(status);
                    statusListener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    /** Nothing is animated here: the status changes at once, as with setMapStatus. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public MapStatus getMapStatus() {
        Projection p = getProjection();
        LatLng ne = p.fromScreenLocation(new Point(width(), 0));
        LatLng sw = p.fromScreenLocation(new Point(0, height()));
        // The status handed back always has overlook 0, and rotate stays 0 because no update here
        // ever sets a rotation, whereas the Baidu map SDK lets the map be rotated and tilted and
        // reports both in its status.
        return new MapStatus(rotate, target, 0, zoom, new LatLngBounds(ne, sw));
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void setMapType(int type) {
        mapType = type;
        mapView.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        mapView.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        mapView.invalidate();
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    /** One info window at a time: its view becomes a child of the MapView, placed at its point. */
    public void showInfoWindow(InfoWindow window) {
        if (infoWindow != null && infoWindow != window) {
            hideInfoWindow(infoWindow);
        }
        infoWindow = window;
        window.shownOn = this;
        MapViewLayoutParams lp = new MapViewLayoutParams.Builder().position(window.position)
                .yOffset(window.yOffset).build();
        if (window.view.getParent() == mapView) {
            mapView.updateViewLayout(window.view, lp);
        } else {
            if (window.view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) window.view.getParent()).removeView(window.view);
            }
            mapView.addView(window.view, lp);
        }
    }

    public void hideInfoWindow(InfoWindow window) {
        if (window.view.getParent() == mapView) {
            mapView.removeView(window.view);
        }
        window.shownOn = null;
        if (infoWindow == window) {
            infoWindow = null;
        }
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    /** Called once the map has been shown; at once if it already has. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded && callback != null) {
            callback.onMapLoaded();
        }
    }

    void mapLoaded() {
        if (!loaded) {
            loaded = true;
            if (loadedCallback != null) {
                loadedCallback.onMapLoaded();
            }
        }
    }

    void markerClicked(Marker marker) {
        if (markerListener != null) {
            markerListener.onMarkerClick(marker);
        }
    }

    void mapClicked(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }
}
