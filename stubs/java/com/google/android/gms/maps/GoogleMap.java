/*
 * Stand-in for the Google Maps SDK's GoogleMap (called members only), a renderer. It keeps its
 * markers, polylines, camera, map type, info window and listeners in memory, draws them on its
 * view (StandInMapView), and answers a tap as the SDK does: on a marker, the marker-click
 * listener, and unless that returns true the camera goes to the marker and its info window opens;
 * on the open info window, the info-window-click listener; elsewhere the info window closes.
 * Camera changes reach the camera-change listener at once; animateCamera jumps and then calls
 * onFinish. The my-location layer takes fixes from Android's LocationManager (last known fix, then
 * updates from the GPS and network providers) and hands them to the my-location listener.
 * getMarkers, getPolylines and getMyLocation let a test read back what the map holds.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final Context context;
    private final StandInMapView view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    private Marker infoWindowMarker;
    private Bitmap infoWindowImage;

    private boolean myLocationEnabled;
    private Location myLocation;
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            newMyLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    private final Marker.Host markerHost = new Marker.Host() {
        public void onMarkerChanged(Marker marker) {
            view.invalidate();
        }

        public void showInfoWindow(Marker marker) {
            infoWindowMarker = marker;
            infoWindowImage = snapshot(infoWindowView(marker));
            view.invalidate();
        }

        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                infoWindowImage = null;
                view.invalidate();
            }
        }

        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    };

    GoogleMap(Context context) {
        this.context = context;
        this.view = new StandInMapView(context, this);
    }

    StandInMapView getView() {
        return view;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerHost);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] made = new Polyline[1];
        made[0] = new Polyline(options, new Runnable() {
            public void run() {
                polylines.remove(made[0]);
                view.invalidate();
            }
        });
        polylines.add(made[0]);
        view.invalidate();
        return made[0];
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight(), density());
        view.invalidate();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    /**
     * durationMs is ignored here, whereas the SDK moves the camera over that many milliseconds and
     * calls onFinish only when that animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            manager.removeUpdates(locationListener);
            view.invalidate();
            return;
        }
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.getAllProviders().contains(provider)) {
                continue;
            }
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                last = fix;
            }
            manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
        }
        if (last != null) {
            final Location first = last;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (myLocationEnabled && myLocation == null) {
                        newMyLocation(first);
                    }
                }
            });
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last fix of the my-location layer, or null. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** The polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    private void newMyLocation(Location location) {
        myLocation = location;
        view.invalidate();
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    /** Stops the my-location updates (the map's view is gone). */
    void release() {
        if (myLocationEnabled) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    /** The adapter's window, else its contents in a white frame, else the title. */
    private View infoWindowView(Marker marker) {
        if (infoWindowAdapter != null) {
            View window = infoWindowAdapter.getInfoWindow(marker);
            if (window != null) {
                return window;
            }
            View contents = infoWindowAdapter.getInfoContents(marker);
            if (contents != null) {
                android.widget.FrameLayout frame = new android.widget.FrameLayout(context);
                int pad = (int) (8 * density());
                frame.setPadding(pad, pad, pad, pad);
                frame.setBackgroundColor(Color.WHITE);
                if (contents.getParent() instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) contents.getParent()).removeView(contents);
                }
                frame.addView(contents);
                return frame;
            }
        }
        // Only the title is shown here, and a marker with no title still gets a window; the SDK's
        // default window also shows the snippet and opens no window for a marker with neither
        // title nor snippet.
        TextView title = new TextView(context);
        int pad = (int) (8 * density());
        title.setPadding(pad, pad, pad, pad);
        title.setBackgroundColor(Color.WHITE);
        title.setTextColor(Color.BLACK);
        title.setText(marker.getTitle());
        return title;
    }

    /** The info window is drawn as a still image of its view, taken when it is shown. */
    private Bitmap snapshot(View window) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        int w = Math.max(1, window.getMeasuredWidth());
        int h = Math.max(1, window.getMeasuredHeight());
        window.layout(0, 0, w, h);
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(image));
        return image;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    Bitmap getInfoWindowImage() {
        return infoWindowImage;
    }

    List<Polyline> polylines() {
        return polylines;
    }

    List<Marker> markers() {
        return markers;
    }

    Location myLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    /** A tap at a view pixel, answered as the SDK answers it. */
    void tap(float x, float y) {
        Marker window = infoWindowMarker;
        if (window != null && view.infoWindowRect(window).contains(x, y)) {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(window);
            }
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (view.markerRect(marker).contains(x, y)) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 250, null);
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (window != null) {
            window.hideInfoWindow();
        }
    }
}
