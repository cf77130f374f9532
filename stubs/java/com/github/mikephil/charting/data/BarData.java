// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central).
// Only the public members the app (Frag) calls, plus what the stand-in BarChart reads to draw its bars.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<IBarDataSet> mDataSets;
    private float mBarWidth = 0.85f;
    private float mValueTextSize = 10f;
    private boolean mDrawValues = true;
    private ValueFormatter mValueFormatter;

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = dataSets == null ? new ArrayList<IBarDataSet>() : dataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public IBarDataSet getDataSetByIndex(int index) {
        return index < 0 || index >= mDataSets.size() ? null : mDataSets.get(index);
    }

    /**
     * Empty; here the chart reads the entries afresh on every draw, where the library recomputes
     * the data's minimum and maximum values.
     */
    public void notifyDataChanged() {
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }

    // Read by the stand-in chart when it draws.
    public float getBarWidth() {
        return mBarWidth;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public String getValueText(float v) {
        if (!mDrawValues) return null;
        return mValueFormatter == null ? String.valueOf(v) : mValueFormatter.getFormattedValue(v);
    }
}
