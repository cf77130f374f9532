/* Stand-in for the Google Maps SDK's CameraUpdate (called members only): a camera change, made by CameraUpdateFactory and applied by GoogleMap. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final int LAT_LNG = 0, LAT_LNG_ZOOM = 1, BOUNDS = 2, ZOOM_BY = 3;

    private final int kind;
    private final LatLng latLng;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(int kind, LatLng latLng, float zoom, LatLngBounds bounds, int padding) {
        this.kind = kind;
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a map view of the given size in pixels. */
    CameraPosition apply(CameraPosition camera, int width, int height, float density) {
        switch (kind) {
            case LAT_LNG:
                return new CameraPosition(latLng, camera.zoom, camera.tilt, camera.bearing);
            case LAT_LNG_ZOOM:
                return new CameraPosition(latLng, GoogleMap.clampZoom(zoom), camera.tilt, camera.bearing);
            case ZOOM_BY:
                return new CameraPosition(camera.target, GoogleMap.clampZoom(camera.zoom + zoom), camera.tilt, camera.bearing);
            default:
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                            + " Most likely, layout has not yet occured for the map view.");
                }
                double x1 = Projection.mercatorX(bounds.southwest.longitude);
                double x2 = Projection.mercatorX(bounds.northeast.longitude);
                double y1 = Projection.mercatorY(bounds.northeast.latitude);
                double y2 = Projection.mercatorY(bounds.southwest.latitude);
                LatLng center = new LatLng(Projection.latitudeOf((y1 + y2) / 2), (x1 + x2) / 2 * 360.0 - 180.0);
                // When the bounds cross the 180th meridian, x2 - x1 is negative and is floored to
                // 1e-12, so this stub zooms to the clamp's top with the centre on the far side;
                // the Maps SDK fits such bounds across the meridian instead.
                double room = Math.min(Math.max(1, width - 2 * padding) / Math.max(x2 - x1, 1e-12),
                        Math.max(1, height - 2 * padding) / Math.max(y2 - y1, 1e-12));
                float fit = (float) (Math.log(room / Projection.worldSize(0, density)) / Math.log(2));
                return new CameraPosition(center, GoogleMap.clampZoom(fit), camera.tilt, camera.bearing);
        }
    }
}
