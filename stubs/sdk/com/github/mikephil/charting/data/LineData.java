/*
 * Stand-in for MPAndroidChart 2.x (no registry serves it): only the members this app calls. The x labels and one line.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
    private final List<String> mXVals;
    private final LineDataSet mDataSet;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        mXVals = xVals;
        mDataSet = dataSet;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public LineDataSet getDataSet() {
        return mDataSet;
    }
}
