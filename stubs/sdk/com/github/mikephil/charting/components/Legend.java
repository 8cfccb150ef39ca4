/*
 * Stand-in for MPAndroidChart 2.x (no registry serves it): only the members this app calls.
 */
package com.github.mikephil.charting.components;

/**
 * Its settings are only stored: this stub draws no legend, while MPAndroidChart renders one.
 */
public class Legend {
    public enum LegendForm {
        SQUARE, CIRCLE, LINE
    }

    public enum LegendDirection {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }

    private LegendForm mForm = LegendForm.SQUARE;
    private LegendDirection mDirection = LegendDirection.LEFT_TO_RIGHT;
    private float mTextSize = 10f;
    private float mYOffset;
    private int mTextColor;
    private float mFormSize = 8f;

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setYOffset(float offset) {
        mYOffset = offset;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setDirection(LegendDirection direction) {
        mDirection = direction;
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }
}
