// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central).
// Only the public members the app (Frag) calls, plus what the stand-in BarChart reads to draw its bars.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Drawing reads only the enabled flag, the labels switch, the text size and colour, and the
 * formatter. Grid lines, axis line, granularity, label count and minimum are stored only and
 * change nothing, unlike in the library.
 */
public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter mAxisValueFormatter;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawLabels = true;
    protected float mGranularity = 1f;
    protected int mLabelCount = 6;
    protected float mAxisMinimum = Float.NaN;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setValueFormatter(ValueFormatter f) {
        mAxisValueFormatter = f;
    }

    // Read by the stand-in chart when it draws.
    public ValueFormatter getValueFormatter() {
        if (mAxisValueFormatter == null) {
            mAxisValueFormatter = new DefaultValueFormatter(0);
        }
        return mAxisValueFormatter;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }
}
