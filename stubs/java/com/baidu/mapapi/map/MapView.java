// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

/**
 * The map view. It draws no tiles: a plain background (by map type), the polylines, the marker
 * icons and the my-location dot at their projected points. Info windows are child views placed at
 * their points. A tap on a marker icon goes to the marker listener, elsewhere to the click listener.
 * The map counts as loaded once the view is attached to a window.
 */
public class MapView extends FrameLayout {
    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Does nothing here, while the SDK's MapView shows or hides its scale bar by this flag.
     */
    public void showScaleControl(boolean show) {
    }

    /**
     * Does nothing here, while the SDK's MapView shows or hides its zoom buttons by this flag.
     */
    public void showZoomControls(boolean show) {
    }

    public void onResume() {
        invalidate();
    }

    /**
     * Does nothing here, while the SDK's MapView pauses its map rendering until onResume.
     */
    public void onPause() {
    }

    public void onDestroy() {
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                map.mapLoaded();
            }
        });
    }

    /** A view that is not (or no longer) a child is left alone. */
    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        if (view.getParent() == this) {
            super.updateViewLayout(view, params);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof MapViewLayoutParams) {
                MapViewLayoutParams lp = (MapViewLayoutParams) child.getLayoutParams();
                if (lp.position == null) {
                    continue;
                }
                Point p = map.getProjection().toScreenLocation(lp.position);
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                int x = lp.alignX == MapViewLayoutParams.ALIGN_CENTER_HORIZONTAL ? p.x - w / 2 : p.x;
                int y = (lp.alignY == MapViewLayoutParams.ALIGN_BOTTOM ? p.y - h : p.y) + lp.yOffset;
                child.layout(x, y, x + w, y + h);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE ? Color.rgb(60, 80, 60) : Color.rgb(236, 232, 222));
        Projection projection = map.getProjection();
        for (Overlay o : map.overlays) {
            if (o instanceof Polyline) {
                Polyline line = (Polyline) o;
                paint.setColor(line.color);
                paint.setStrokeWidth(line.width);
                for (int i = 1; i < line.points.size(); i++) {
                    Point a = projection.toScreenLocation(line.points.get(i - 1));
                    Point b = projection.toScreenLocation(line.points.get(i));
                    canvas.drawLine(a.x, a.y, b.x, b.y, paint);
                }
            }
        }
        for (Overlay o : map.overlays) {
            if (o instanceof Marker) {
                Marker m = (Marker) o;
                Drawable d = m.icon == null ? null : m.icon.getDrawable(getContext());
                if (d != null) {
                    d.setBounds(iconRect(m, d, projection));
                    d.draw(canvas);
                }
            }
        }
        // Accuracy and direction are ignored and only a fixed 8 dp dot is drawn, where the SDK
        // also draws an accuracy circle.
        if (map.myLocationEnabled && map.myLocationData != null) {
            Point p = projection.toScreenLocation(new LatLng(map.myLocationData.latitude, map.myLocationData.longitude));
            paint.setColor(Color.rgb(30, 100, 230));
            canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, paint);
        }
    }

    private android.graphics.Rect iconRect(Marker m, Drawable d, Projection projection) {
        Point p = projection.toScreenLocation(m.position);
        float density = getResources().getDisplayMetrics().density;
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (24 * density);
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (24 * density);
        int x = (int) (p.x - w * m.anchorX), y = (int) (p.y - h * m.anchorY);
        return new android.graphics.Rect(x, y, x + w, y + h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted finger is handled, so drags and pinches move nothing, where the SDK's
        // MapView pans and zooms by gesture.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Projection projection = map.getProjection();
            for (int i = map.overlays.size() - 1; i >= 0; i--) {
                Overlay o = map.overlays.get(i);
                if (o instanceof Marker) {
                    Marker m = (Marker) o;
                    Drawable d = m.icon == null ? null : m.icon.getDrawable(getContext());
                    if (d != null && iconRect(m, d, projection).contains((int) event.getX(), (int) event.getY())) {
                        map.markerClicked(m);
                        return true;
                    }
                }
            }
            map.mapClicked(projection.fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
            performClick();
        }
        return true;
    }
}
