/*
 * Draws a vertical 24-hour timeline with a centred line and hour labels down the left edge. For
 * each record it draws a yellow and white ring at the height of its clock time, with the trigger
 * name and time beside it. setData stores the records and listener and requests a redraw. onDraw
 * then lays everything out from the current view height, and on every pass it reports the first
 * record's position to the listener.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.daltetro.sce.presentation.model.ActivityRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 用于展示自动场景被触发的时间记录的 View
 */
public class ActivityRecordsView extends View {
    private static final int COLOR_LINE = Color.parseColor("#00acee");
    private static final int COLOR_YELLOW = Color.parseColor("#ffc65c");
    private List<ActivityRecord> mTriggerRecords = new ArrayList<>();
    private Paint mPaint;
    private List<Integer> hours = new ArrayList<>(); // 用来存放有场景被触发的时间点
    private List<Integer> height = new ArrayList<>(); // 用来存放当前时间点的高度

    public ActivityRecordsView(Context context) {
        super(context);
        mPaint = new Paint();
    }

    public ActivityRecordsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    // 设置要绘制的数据
    private DrawDataListener mListener;

    public interface DrawDataListener {
        void onDrawFinish(int firstTriggerHeight);
    }

    public void setData(List<ActivityRecord> triggerRecords, DrawDataListener listener) {
        mTriggerRecords = triggerRecords;
        mListener = listener;
        hours = new ArrayList<>();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int hourHeight = (getHeight() - 50) / 24; // 每个时间点的间隔高度，50 是预留的边界位置
        int offsetY = hourHeight / 24; // 记录时间在每个小时中的偏移量
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(30);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(COLOR_LINE);
        // 居中画出竖线
        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight(), mPaint);
        // 初始化高度值
        for (int index = 0; index < 24; index++) {
            height.add(hourHeight / 4);
        }
        // 圆心、时间、触发人的名字
        for (int index = 0; index < mTriggerRecords.size(); index++) {
            ActivityRecord triggerRecord = mTriggerRecords.get(index);
            // 根据时间确定时间点，根据时间点确定时间高度
            String[] time = triggerRecord.getTime().split(":");
            int hour = Integer.valueOf(time[0]);
            int minute = Integer.valueOf(time[1]);
            // Each hour splits into twelve five-minute slots of 2 * offsetY, and the +1 puts the
            // ring mid-slot, so the last slot ends at 23 * offsetY, inside the hour. Example with
            // a 1490 px tall view (hourHeight 60, offsetY 2): "09:37" gives 37 / 5 = 7, then (7 *
            // 2 + 1) * 2 = 30, so y = 540 + 50 + 30 = 620.
            int y = hourHeight * hour + 50 + (minute / 5 * 2 + 1) * offsetY;
            hours.add(hour);
            height.set(hour,hourHeight);
            // 第一个记录的位置回调
            if (index == 0 && mListener != null) {
                // The 50 px top margin is taken off, so the 09:37 example reports 570; this runs
                // on every redraw, not once.
                mListener.onDrawFinish(y - 50);
            }
            // 画出圆形
            mPaint.setColor(COLOR_YELLOW);
            canvas.drawCircle(getWidth() / 2, y, offsetY, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() / 2, y, offsetY / 2, mPaint);
            mPaint.setColor(COLOR_LINE);
            // The +10 lowers the 30 px text baseline so the label sits roughly level with the
            // ring's centre.
            canvas.drawText(triggerRecord.getTriggerName() + " " + triggerRecord.getTime(), getWidth() / 2 + 50, y + 10, mPaint);
        }
        // 画出左侧的时间
        mPaint.setColor(COLOR_LINE);
        for (int index = 0; index < 24; index++) {
            canvas.drawText(String.format(Locale.CHINA,"%02d:00", index), 0, index * hourHeight + 50, mPaint);
        }
    }
}
