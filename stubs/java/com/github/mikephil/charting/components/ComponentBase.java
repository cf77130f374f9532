// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served by Maven Central).
// Only the public members the app (Frag) calls, plus what the stand-in BarChart reads to draw its bars.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mXOffset = 5f;
    protected float mTextSize = 10f;
    protected int mTextColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Stored only; nothing is drawn with this offset, where the library shifts the component by
     * it.
     */
    public void setXOffset(float xOffset) {
        mXOffset = xOffset;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    // Read by the stand-in chart when it draws.
    public boolean isEnabled() {
        return mEnabled;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
