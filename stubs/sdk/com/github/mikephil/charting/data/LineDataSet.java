/*
 * Stand-in for MPAndroidChart 2.x (no registry serves it): only the members this app calls.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Only colour and line width reach the LineChart stub's drawing; cubic, fill, circle and highlight
 * settings are kept but never drawn, unlike MPAndroidChart.
 */
public class LineDataSet {
    final List<Entry> mEntries;
    final String mLabel;
    boolean mDrawCubic;
    float mCubicIntensity = 0.2f;
    boolean mDrawFilled;
    boolean mDrawCircles = true;
    float mLineWidth = 1f;
    float mCircleSize = 4f;
    int mHighLightColor;
    int mColor;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public void setDrawCubic(boolean drawCubic) {
        mDrawCubic = drawCubic;
    }

    public void setCubicIntensity(float intensity) {
        mCubicIntensity = intensity;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public void setDrawCircles(boolean drawCircles) {
        mDrawCircles = drawCircles;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public float getLineWidth() {
        return mLineWidth;
    }
}
