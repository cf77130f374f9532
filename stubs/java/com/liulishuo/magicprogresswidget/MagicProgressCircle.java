// Stand-in for MagicProgressWidget's com.liulishuo.magicprogresswidget.MagicProgressCircle
// (not served by Maven Central). Only what the app calls: a View that draws a ring and,
// over it, an arc clockwise from 12 o'clock covering the given share (setPercent, 0..1).
package com.liulishuo.magicprogresswidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MagicProgressCircle extends View {
    private float percent;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public MagicProgressCircle(Context context) {
        this(context, null);
    }

    public MagicProgressCircle(Context context, AttributeSet attrs) {
        // attrs reaches View only; the library also reads its own layout attributes for percent,
        // colours and stroke width.
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x2e, 0x9d, 0x4f));
    }

    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        oval.set(stroke / 2f, stroke / 2f, size - stroke / 2f, size - stroke / 2f);
        canvas.drawArc(oval, 0f, 360f, false, trackPaint);
        float p = Float.isNaN(percent) ? 0f : Math.max(0f, Math.min(1f, percent));
        canvas.drawArc(oval, -90f, 360f * p, false, arcPaint);
    }
}
