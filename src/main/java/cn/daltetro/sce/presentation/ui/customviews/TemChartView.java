/*
 * Draws a 24-hour temperature chart with a light bar per hour and a scale from 45° down to -25°
 * around a zero midline. Each hour's reading gets a dark bar from the midline toward it, and a
 * line with ring markers joins the readings. Readings come from a map keyed by hour 0 to 23,
 * either set with updateData or filled with a random sine curve by the two-argument constructor.
 * Hours missing from the map are skipped, so the line joins the nearest present hours. With no
 * readings only the bars and hour labels appear.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;

public class TemChartView extends View {
    private static final int COLOR_LONG_RECT = Color.parseColor("#dedede");
    private static final int COLOR_SHORT_RECT = Color.parseColor("#394467");
    private static final int COLOR_HORIZONTAL_LINE = Color.parseColor("#4a4b5e");
    private static final int COLOR_CURLY_LINE = Color.parseColor("#00acee");
    private static final int COLOR_TEXT = Color.parseColor("#333333");
    private static final int COLOR_OUTTER_CIRCLE = Color.parseColor("#00acee");
    private static final int COLOR_INNER_CIRCLE = Color.WHITE;
    HashMap<Integer, Double> mTimeToDegreeMap;
    String[] allTemp;
    String minTem;
    String maxTem;

    public void updateData(HashMap<Integer, Double> timeToDegreeMap, String[] allTemp) {
        mTimeToDegreeMap = timeToDegreeMap;
        this.allTemp = allTemp;
        invalidate();
    }

    public TemChartView(Context context) {
        super(context);
    }

    public TemChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        generateRandomNumbers(); // 随机生成一组数据
    }

    public TemChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int leftWidth = 70;
        Paint mPaint = new Paint();
        mPaint.setTextSize(30);
        // The width after the 70 px label column splits into 72 units, three per hour: one unit of
        // gap and two of bar. Example: 790 px wide gives 10 px units, so hour 3 starts at 70 + 10
        // + 90 = 170 and ends at 189.
        int barWidth = (getWidth() - leftWidth) / 72;
        Rect[] rect = new Rect[24];
        for (int i = 0; i != 24; i++) {
            int left = leftWidth + barWidth + i * 3 * barWidth;
            if (i % 4 == 0) {
                mPaint.setColor(COLOR_TEXT);
                canvas.drawText(String.format(Locale.CHINA, "%dh", i),
                        left, getHeight() - 1, mPaint);
            }
            mPaint.setColor(COLOR_LONG_RECT);
            // Bars run from 20 px below the top to 40 px above the bottom, which leaves room for
            // the hour labels drawn at the bottom edge.
            rect[i] = new Rect(left, 20, left + barWidth * 2 - 1,
                    getHeight() - 1 - 40);
            canvas.drawRect(rect[i], mPaint);
        }
        float[] point = new float[mTimeToDegreeMap == null ? 0 : mTimeToDegreeMap.size() * 3];
        // The bar height covers 70 degrees, 45 above zero and 25 below. Example: a 761 px tall
        // view gives 700 px bars, 10 px per degree and a midline at 20 + 450 = 470. Under 70 px
        // the integer division yields 0 and every reading lands on the top line.
        int pixelsPerDegree = rect[0].height() / 70;
        int midLine = rect[0].top + pixelsPerDegree * 45;
        int positiveMax = pixelsPerDegree * 45;
        int negativeMax = pixelsPerDegree * 25;
        if (mTimeToDegreeMap != null && mTimeToDegreeMap.size() != 0) {
            for (int i = 0, j = 0; i != 24; i++) {
                if (mTimeToDegreeMap.get(i) == null) {
                    continue;
                }
                // |温度| * 温度计单位
                int temperature = (int) (pixelsPerDegree * Math.abs(mTimeToDegreeMap.get(i).doubleValue()));
                // 如果实际温度超过了最大值和最小值，只会显示截短的温度
                if (mTimeToDegreeMap.get(i).doubleValue() > 0){
                    mPaint.setColor(COLOR_SHORT_RECT);
                    // Positive readings rise from the midline, clipped at 45°: 12.3° gives 123 px,
                    // a point at y 347 and a bar from 362 down to 470, starting 15 px below the
                    // point.
                    temperature = temperature > positiveMax ? positiveMax : temperature;
                    // Each reading adds three floats: x at the centre of its two-unit bar, y, and
                    // the hour modulo 4.
                    point[j++] = rect[i].left + barWidth;
                    point[j++] = midLine - temperature;
                    point[j++] = i % 4;
                    canvas.drawRect(rect[i].left, midLine - temperature + 15,
                            rect[i].right, midLine, mPaint);
                }else if (mTimeToDegreeMap.get(i).doubleValue() < 0){
                    mPaint.setColor(COLOR_SHORT_RECT);
                    // Negative readings hang below the midline, clipped at 25°: -30° gives 300,
                    // cut to 250, so the point sits at 720 and the bar ends 15 px above it.
                    temperature = temperature > negativeMax ? negativeMax : temperature;
                    point[j++] = rect[i].left + barWidth;
                    point[j++] = midLine + temperature;
                    point[j++] = i % 4;
                    canvas.drawRect(rect[i].left, midLine,
                            rect[i].right, midLine + temperature - 15, mPaint);
                }else{
                    mPaint.setColor(COLOR_SHORT_RECT);
                    point[j++] = rect[i].left + barWidth;
                    point[j++] = midLine;
                    point[j++] = i % 4;
                }

            }


            for (int i = 45, j = 0; i >= -25; i -= 5, j++) {
                mPaint.setColor(COLOR_TEXT);
                // Fifteen labels, one per 5°; each sits 20 px below its own grid line, since 45 -
                // i equals 5 * j.
                canvas.drawText(String.format(Locale.CHINA, "% 3d°", i), 0,
                        rect[0].top + 20 + j * 5 * pixelsPerDegree, mPaint);
                mPaint.setColor(COLOR_HORIZONTAL_LINE);
                canvas.drawLine(rect[0].left, rect[0].top + (45 - i) * pixelsPerDegree,
                        rect[23].right, rect[0].top + (45 - i) * pixelsPerDegree, mPaint);

            }
            int i = 0;
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(3);
            // Stopping before length - 4 keeps point[i + 4] in range and leaves i on the last
            // reading, whose marker is drawn after the loop. With 24 readings the loop ends with i
            // = 69.
            for (; i < point.length - 4; i = i + 3) {
                mPaint.setColor(COLOR_CURLY_LINE);
                canvas.drawLine(point[i], point[i + 1],
                        point[i + 3], point[i + 4], mPaint);
                mPaint.setColor(COLOR_OUTTER_CIRCLE);
                canvas.drawCircle(point[i], point[i + 1], 6, mPaint);
                mPaint.setColor(COLOR_INNER_CIRCLE);
                canvas.drawCircle(point[i], point[i + 1], 3, mPaint);
            }

            mPaint.setColor(COLOR_OUTTER_CIRCLE);
            canvas.drawCircle(point[i], point[i + 1], 6, mPaint);
            mPaint.setColor(COLOR_INNER_CIRCLE);
            canvas.drawCircle(point[i], point[i + 1], 3, mPaint);
        }
    }

    /**
     * 随机生成一组数据
     */
    private void generateRandomNumbers() {
        mTimeToDegreeMap = new HashMap<>();
        // A random phase and one full sine period over 24 hours give readings between -20° and
        // 20°, inside the scale.
        double initPhi = Math.random() * Math.PI * 2;
        double y;
        for (int i = 0; i != 24; i++) {
            y = Math.sin(-initPhi + i * (Math.PI / 12)) * 20;
            mTimeToDegreeMap.put(i, y);
        }
    }
}
