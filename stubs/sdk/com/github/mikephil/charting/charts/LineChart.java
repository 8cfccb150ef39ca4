/*
 * Stand-in for MPAndroidChart 2.x (no registry serves it): only the members this app calls. It draws the data set
 * as a plain polyline between the y axis bounds; touch, scaling and animation are only kept.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    private String mDescription = "";
    private String mNoDataText = "";
    private boolean mTouchEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private float mScaleMinX = 1f;
    private float mScaleMinY = 1f;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Kept but never drawn in this stub, whereas MPAndroidChart draws the description text on the
     * chart.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    public void setNoDataTextDescription(String text) {
        mNoDataText = text;
    }

    /**
     * Colours the whole view in this stub, whereas MPAndroidChart fills only the grid area behind
     * the data.
     */
    public void setGridBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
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

    /**
     * Redraws at once and ignores the duration, whereas MPAndroidChart animates the line in along
     * x over that time.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void setScaleMinima(float scaleX, float scaleY) {
        mScaleMinX = scaleX;
        mScaleMinY = scaleY;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSet().getEntries().isEmpty()) {
            canvas.drawText(mNoDataText, 0, getHeight() / 2f, mPaint);
            return;
        }
        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (Entry entry : mData.getDataSet().getEntries()) {
            dataMin = Math.min(dataMin, entry.getVal());
            dataMax = Math.max(dataMax, entry.getVal());
        }
        float min = mAxisLeft.getAxisMinimum(dataMin);
        float range = Math.max(mAxisLeft.getAxisMaximum(dataMax) - min, 1f);
        float step = getWidth() / (float) Math.max(mData.getXVals().size() - 1, 1);
        mPaint.setColor(mData.getDataSet().getColor());
        mPaint.setStrokeWidth(mData.getDataSet().getLineWidth());
        Entry last = null;
        for (Entry entry : mData.getDataSet().getEntries()) {
            if (last != null) {
                canvas.drawLine(last.getXIndex() * step, getHeight() * (1 - (last.getVal() - min) / range),
                        entry.getXIndex() * step, getHeight() * (1 - (entry.getVal() - min) / range), mPaint);
            }
            last = entry;
        }
    }
}
