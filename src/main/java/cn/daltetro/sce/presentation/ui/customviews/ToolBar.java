/*
 * Replaces the Toolbar's own title with a centred TextView whose text, colour and size come from
 * the ToolBar styleable attributes. The setTitle and colour setters are routed to that TextView.
 * The built-in title is blanked with an empty string during construction.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import cn.daltetro.sce.R;

/**
 * 自定义顶部导航栏
 */
public class ToolBar extends Toolbar {
    private final TextView mTextView;
    private final String mText;
    private final float mTextSize;
    private final int mTextColor;

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setTitle("");
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolBar);
        // Text is read from index 0, colour from 1 and size from 2 of R.styleable.ToolBar, so
        // editing that styleable can shift these positions.
        mText = a.getString(0);
        // Falls back to 20 when the attribute is absent. getDimension gives pixels, and they are
        // turned back into sp for setTextSize.
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        mTextSize = a.getDimension(2, 20 * scaledDensity) / scaledDensity;
        mTextColor = a.getColor(1, Color.BLACK);
        a.recycle();
        mTextView = new TextView(context);
        mTextView.setText(mText);
        mTextView.setTextSize(mTextSize);
        mTextView.setTextColor(mTextColor);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(mTextView, layoutParams);
    }

    @Override
    public void setTitle(int resId) {
        mTextView.setText(getResources().getString(resId));
    }

    /**
     * This is an overload, not an override: String arguments land here, while other CharSequence
     * values still go to the base setTitle.
     */
    public void setTitle(String title) {
        mTextView.setText(title);
    }

    @Override
    public void setTitleTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setTitleTextSize(float scale) {
        // The value is in sp, as TextView.setTextSize(float) expects.
        mTextView.setTextSize(scale);
    }

}
