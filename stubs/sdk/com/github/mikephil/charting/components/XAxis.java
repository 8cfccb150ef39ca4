/*
 * Stand-in for MPAndroidChart 2.x (no registry serves it): only the members this app calls.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private int mSpaceBetweenLabels = 4;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public void setSpaceBetweenLabels(int space) {
        mSpaceBetweenLabels = space;
    }
}
