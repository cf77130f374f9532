/*
 * Draws a translucent red disc with a solid red edge, centred in the view and sized from radius.
 * The view is redrawn with whatever radius its owner sets.
 */
package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The geofence outline DeviceZonePoint lays over the map centre: a filled circle with a ring of
 * radius pixels, centred in the view.
 */
public class RingView extends View {
	/** Ring radius in pixels; DeviceZonePoint sizes the view to twice this. */
	public double radius;

	private Paint fillPaint;
	private Paint ringPaint;

	public RingView(Context context) {
		super(context);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		// An alpha of 48 out of 255 lets the map show through the fill.
		fillPaint.setColor(Color.argb(48, 255, 0, 0));
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3);
		ringPaint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is kept inside the view, which is exactly 2 * radius wide.
		float r = (float) Math.min(radius, Math.min(getWidth(), getHeight()) / 2.0) - ringPaint.getStrokeWidth() / 2;
		// This covers an unlaid-out view of size 0 and any radius of 1.5 or less, in which case
		// nothing is drawn.
		if (r <= 0) {
			return;
		}
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, fillPaint);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, ringPaint);
	}
}
