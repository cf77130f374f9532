/*
 * Gives a view inside a map info window its own pressed look and click handling. DOWN marks it
 * pressed, sliding outside drops the press, and UP inside it fires onClickConfirmed with the
 * marker the layout stored on the window. Subclasses supply only the click action.
 */
package com.fw.gps.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a button inside a map info window: shows the pressed background while the
 * finger is down and reports a click only when it is lifted inside the button.
 */
public abstract class HighlightTouchListener implements View.OnTouchListener {

	private final View view;
	private final int normalBg;
	private final int pressedBg;
	/**
	 * True from DOWN until the finger leaves the view, lifts, or the gesture is cancelled.
	 */
	private boolean pressed = false;

	public HighlightTouchListener(View view, int normalBg, int pressedBg) {
		this.view = view;
		this.normalBg = normalBg;
		this.pressedBg = pressedBg;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The event coordinates are taken as relative to view, and Rect.contains excludes the
		// right and bottom edges.
		boolean inside = new Rect(0, 0, view.getWidth(), view.getHeight())
				.contains((int) event.getX(), (int) event.getY());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			view.setBackgroundResource(pressedBg);
			// Returning true on DOWN is what makes the later MOVE and UP events arrive here.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Once the finger slides out, the press is dropped for good. Coming back inside does
			// not restore it, and UP then reports no click.
			if (pressed && !inside) {
				pressed = false;
				view.setBackgroundResource(normalBg);
			}
			return pressed;
		case MotionEvent.ACTION_UP:
			if (pressed) {
				pressed = false;
				view.setBackgroundResource(normalBg);
				if (inside) {
					// MapWrapperLayout keeps the window's marker as the tag of its root view.
					Object tag = view.getRootView().getTag();
					// marker is null when the root view's tag is not a Marker.
					onClickConfirmed(view, tag instanceof Marker ? (Marker) tag : null);
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			if (pressed) {
				pressed = false;
				view.setBackgroundResource(normalBg);
			}
			return false;
		}
		return false;
	}

	protected abstract void onClickConfirmed(View v, Marker marker);
}
