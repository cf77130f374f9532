// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central).
// Only the public members the app (Frag) calls. The chart draws one bar per entry of its data's
// first set, scaled to the highest value, coloured by the set, with x-axis labels and value texts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends View {
    private final Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;
    private boolean mPinchZoom;
    private boolean mFitBars;
    private float mExtraBottomOffset;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public BarData getData() {
        return mData;
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    /**
     * Stored only; onDraw never reads it. The library uses it to widen the x range so the outer
     * bars are not cut in half.
     */
    public void setFitBars(boolean enabled) {
        mFitBars = enabled;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /**
     * Redraws at once without animating; the library grows the bars along y over the given time.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the first data set is drawn. The description, the legend and both y axes are never
        // drawn here, though the library draws them when they are enabled.
        IBarDataSet set = mData == null ? null : mData.getDataSetByIndex(0);
        if (set == null || set.getEntryCount() == 0) {
            return;
        }
        int n = set.getEntryCount();
        float max = 0f;
        for (int i = 0; i < n; i++) {
            max = Math.max(max, set.getEntryForIndex(i).getY());
        }
        float density = getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(mXAxis.getTextSize() * density);
        float labelHeight = (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) ? mTextPaint.getTextSize() * 1.5f : 0f;
        float bottom = getHeight() - getPaddingBottom() - labelHeight - mExtraBottomOffset * density;
        float top = getPaddingTop() + mData.getValueTextSize() * density * 1.5f;
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) n;
        float barWidth = slot * mData.getBarWidth();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < n; i++) {
            BarEntry e = set.getEntryForIndex(i);
            float cx = getPaddingLeft() + slot * (e.getX() + 0.5f);
            float h = max <= 0f ? 0f : (bottom - top) * e.getY() / max;
            mBarPaint.setColor(set.getColor(i));
            canvas.drawRect(cx - barWidth / 2f, bottom - h, cx + barWidth / 2f, bottom, mBarPaint);
            String value = mData.getValueText(e.getY());
            if (value != null) {
                // Value texts take the x axis text colour here; the library takes the data set's
                // value text colour.
                mTextPaint.setColor(mXAxis.getTextColor());
                mTextPaint.setTextSize(mData.getValueTextSize() * density);
                canvas.drawText(value, cx, bottom - h - 2f * density, mTextPaint);
            }
            if ((mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled())) {
                mTextPaint.setColor(mXAxis.getTextColor());
                mTextPaint.setTextSize(mXAxis.getTextSize() * density);
                canvas.drawText(mXAxis.getValueFormatter().getAxisLabel(e.getX(), mXAxis), cx, bottom + mTextPaint.getTextSize() * 1.2f, mTextPaint);
            }
        }
    }
}
