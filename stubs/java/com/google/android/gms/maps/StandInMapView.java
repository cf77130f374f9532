/*
 * Part of the Google Maps SDK stand-in: the view a GoogleMap draws on (the SDK's map surface).
 * It paints the ground (by map type) with a grid of parallels and meridians, the polylines, the
 * markers (icon at its anchor, turned by its rotation), the my-location dot and the open info
 * window; a tap (down and up in the same place) goes to the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

final class StandInMapView extends View {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap defaultIcon;
    private float downX, downY;

    StandInMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setClickable(true);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private double[] screen(LatLng point) {
        return map.getProjection().screen(point);
    }

    private Bitmap icon(Marker marker) {
        if (marker.getIcon() != null) {
            return marker.getIcon().getBitmap(getResources());
        }
        if (defaultIcon == null) {
            int w = (int) dp(22), h = (int) dp(34);
            defaultIcon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(defaultIcon);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.rgb(234, 67, 53));
            c.drawCircle(w / 2f, w / 2f, w / 2f, p);
            android.graphics.Path tip = new android.graphics.Path();
            tip.moveTo(w * 0.15f, w * 0.75f);
            tip.lineTo(w / 2f, h);
            tip.lineTo(w * 0.85f, w * 0.75f);
            tip.close();
            c.drawPath(tip, p);
            p.setColor(Color.rgb(165, 14, 14));
            c.drawCircle(w / 2f, w / 2f, w / 6f, p);
        }
        return defaultIcon;
    }

    /** Where the marker's icon lies, in view pixels. */
    RectF markerRect(Marker marker) {
        Bitmap icon = icon(marker);
        double[] at = screen(marker.getPosition());
        float left = (float) at[0] - marker.getAnchorU() * icon.getWidth();
        float top = (float) at[1] - marker.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    /** Where the marker's open info window lies: its bottom middle on the info-window anchor. */
    RectF infoWindowRect(Marker marker) {
        Bitmap image = map.getInfoWindowImage();
        RectF icon = markerRect(marker);
        float x = icon.left + marker.getInfoWindowAnchorU() * icon.width();
        float y = icon.top + marker.getInfoWindowAnchorV() * icon.height();
        return new RectF(x - image.getWidth() / 2f, y - image.getHeight(), x + image.getWidth() / 2f, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        boolean satellite = map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
        canvas.drawColor(satellite ? Color.rgb(58, 74, 50) : Color.rgb(232, 228, 216));
        drawGrid(canvas, w, h, satellite ? Color.argb(90, 255, 255, 255) : Color.argb(90, 120, 120, 120));

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.polylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                double[] a = screen(points.get(i - 1));
                double[] b = screen(points.get(i));
                canvas.drawLine((float) a[0], (float) a[1], (float) b[0], (float) b[1], paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);

        for (Marker marker : map.markers()) {
            RectF at = markerRect(marker);
            float px = at.left + marker.getAnchorU() * at.width();
            float py = at.top + marker.getAnchorV() * at.height();
            canvas.save();
            canvas.rotate(marker.getRotation(), px, py);
            canvas.drawBitmap(icon(marker), at.left, at.top, null);
            canvas.restore();
        }

        Location me = map.myLocation();
        if (me != null) {
            double[] at = screen(new LatLng(me.getLatitude(), me.getLongitude()));
            paint.setColor(Color.WHITE);
            canvas.drawCircle((float) at[0], (float) at[1], dp(9), paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle((float) at[0], (float) at[1], dp(7), paint);
        }

        Marker window = map.getInfoWindowMarker();
        if (window != null && map.getInfoWindowImage() != null) {
            RectF at = infoWindowRect(window);
            canvas.drawBitmap(map.getInfoWindowImage(), at.left, at.top, null);
        }
    }

    /** Parallels and meridians at a round step that keeps them at least 64 dp apart. */
    private void drawGrid(Canvas canvas, int w, int h, int color) {
        if (w == 0 || h == 0) {
            return;
        }
        Projection projection = map.getProjection();
        double pixelsPerDegree = Projection.worldSize(map.getCameraPosition().zoom, getResources().getDisplayMetrics().density) / 360.0;
        double step = 45;
        while (step * pixelsPerDegree / 2 >= dp(64)) {
            step /= 2;
        }
        LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = projection.fromScreenLocation(new Point(w, h));
        paint.setColor(color);
        paint.setStrokeWidth(1);
        double west = topLeft.longitude;
        double east = bottomRight.longitude < west ? bottomRight.longitude + 360 : bottomRight.longitude;
        for (double lng = Math.ceil(west / step) * step; lng <= east; lng += step) {
            float x = (float) screen(new LatLng(topLeft.latitude, lng))[0];
            canvas.drawLine(x, 0, x, h, paint);
        }
        for (double lat = Math.ceil(bottomRight.latitude / step) * step; lat <= topLeft.latitude; lat += step) {
            float y = (float) screen(new LatLng(lat, topLeft.longitude))[1];
            canvas.drawLine(0, y, w, y, paint);
        }
    }

    /**
     * Only taps are answered here; drags and pinches leave the camera where it is, unlike the
     * SDK's map, which pans and zooms on them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    map.tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }
}
