/*
 * Shows a row of status items, each added in list order as an icon, an optional text and a 1 px
 * tall separator. update either changes the existing children in place or clears and rebuilds
 * them, then requests a redraw. The two-argument constructor is the only one, so the view is
 * created by layout inflation.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.model.IconWithText;

import java.util.List;

/**
 * 用于显示用户可能感兴趣的设备状态
 */
public class StatusBar extends LinearLayout {
    private AttributeSet attrs;
    private Context mContext;

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.attrs = attrs;
    }

    // 依次添加 图标、文字、线条
    private void addIcon(int iconResId) {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(iconResId);
        LayoutParams layoutParam = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParam.gravity = Gravity.CENTER;
        // Weight 1 on both icon and text shares the leftover width equally among them.
        layoutParam.weight = 1;
        imageView.setLayoutParams(layoutParam);
        addView(imageView);
    }

    private void addText(String text) {
        TextView textView = new TextView(mContext);
        textView.setText(text);
        textView.setTextColor(getResources().getColor(R.color.blue));
        textView.setTextSize(14);
        LayoutParams layoutParam = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParam.gravity = Gravity.CENTER;
        layoutParam.weight = 1;
        textView.setLayoutParams(layoutParam);
        addView(textView);
    }

    private void addLine() {
        View line = new View(mContext);
        line.setBackgroundColor(getResources().getColor(R.color.list_line));
        // Width wraps content and height is fixed at 1 px; the line gets no weight.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 1);
        line.setLayoutParams(layoutParams);
        addView(line);
    }

    // 更新状态信息
    public void update(List<IconWithText> iconWithTexts) {
        // 没有子元素时应该添加，有子元素时应该修改值
        // Values are changed in place only while every item has its icon, text and line; a
        // skipped text or another item count rebuilds the children.
        boolean inPlace = getChildCount() == iconWithTexts.size() * 3;
        for (int i = 0; inPlace && i < iconWithTexts.size(); i++) {
            inPlace = getChildAt(i * 3 + 1) instanceof TextView;
        }
        if (!inPlace) {
            removeAllViews();
            for (IconWithText iconWithText : iconWithTexts) {
                addIcon(iconWithText.getIconResId());
                // Text that is null, empty or the literal "null" is left out, which gives that
                // item two children instead of three. For example, two items with one missing text
                // make 5 children, not 6, so every later update rebuilds.
                if (iconWithText.getText() != null && !iconWithText.getText().equals("") && ! iconWithText.getText().equals("null")) {
                    addText(iconWithText.getText());
                }
                addLine();
            }
        } else {
            for (int i = 0; i<iconWithTexts.size();i++){
                ((ImageView)getChildAt(i * 3)).setImageResource(iconWithTexts.get(i).getIconResId());
                ((TextView)getChildAt(i * 3 + 1)).setText(iconWithTexts.get(i).getText());
            }
        }
        invalidate();
    }
}
