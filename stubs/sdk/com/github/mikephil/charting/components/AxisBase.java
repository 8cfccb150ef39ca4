/*
 * Stand-in for MPAndroidChart 2.x (no registry serves it): only the members this app calls.
 */
package com.github.mikephil.charting.components;

abstract class AxisBase {
    protected float mTextSize = 10f;

    public void setTextSize(float size) {
        mTextSize = size;
    }
}
