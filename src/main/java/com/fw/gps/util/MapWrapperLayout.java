/*
 * Forwards touches to the shown info window before the map gets them. It works out where the
 * window sits on screen from the marker's projected position, moves the touch into the window's
 * coordinates, and falls back to normal dispatch when the window does not take the touch. init
 * must run, and setMarkerWithInfoWindow must be called each time a window is built, before
 * forwarding can happen.
 */
package com.fw.gps.util;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the Google map and makes the views inside a marker's info window touchable: while the
 * window is shown, touches are handed to its view first (see HighlightTouchListener).
 */
public class MapWrapperLayout extends RelativeLayout {

	/**
	 * Null until init runs; until then every touch goes straight to the map.
	 */
	private GoogleMap map;

	/** Distance in px from the marker's anchor to the bottom of the info window. */
	private int bottomOffsetPixels;

	/**
	 * Replaced on each call to setMarkerWithInfoWindow, so only the latest window receives
	 * touches.
	 */
	private Marker marker;

	private View infoWindow;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	/**
	 * Called each time the map asks for the window's view. The marker is kept on the view as its
	 * tag, so a listener inside the window can tell which marker was touched.
	 */
	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
		// HighlightTouchListener reads this tag back through getRootView().
		infoWindow.setTag(marker);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (map != null && marker != null && marker.isInfoWindowShown()
				&& infoWindow != null) {
			// The window is drawn centred above the marker's point, its bottom edge
			// bottomOffsetPixels above it; the touch is moved into the window's own coordinates.
			Point point = map.getProjection().toScreenLocation(marker.getPosition());
			// A copy is shifted so the original event stays untouched for the map.
			MotionEvent copy = MotionEvent.obtain(ev);
			// Example: marker at (500, 800), a 200×100 window and an offset of 40. A touch at
			// (450, 700) becomes (450 − 500 + 100, 700 − 800 + 100 + 40) = (50, 40) inside the
			// window.
			copy.offsetLocation(-point.x + (infoWindow.getWidth() / 2),
					-point.y + infoWindow.getHeight() + bottomOffsetPixels);
			handled = infoWindow.dispatchTouchEvent(copy);
			copy.recycle();
		}
		// Touches the window does not handle still reach the map.
		return handled || super.dispatchTouchEvent(ev);
	}
}
