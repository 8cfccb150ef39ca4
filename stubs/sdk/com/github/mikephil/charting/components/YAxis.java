/*
 * Stand-in for MPAndroidChart 2.x (no registry serves it): only the members this app calls. An axis with no set bounds takes them from the data.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;
    Float mMax;
    Float mMin;
    boolean mStartAtZero = true;

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    public void setAxisMaxValue(float max) {
        mMax = max;
    }

    public void setAxisMinValue(float min) {
        mMin = min;
    }

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public float getAxisMaximum(float dataMax) {
        return mMax != null ? mMax : dataMax;
    }

    public float getAxisMinimum(float dataMin) {
        return mMin != null ? mMin : mStartAtZero ? Math.min(0, dataMin) : dataMin;
    }
}
