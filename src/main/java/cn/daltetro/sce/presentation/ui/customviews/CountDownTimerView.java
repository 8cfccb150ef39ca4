/*
 * Turns a TextView into a verification-code countdown. While running, the view is unclickable,
 * uses the pressed background and shows the remaining seconds. On finish it is clickable again
 * with its normal text and background. Counting begins only when start() is called.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import cn.daltetro.sce.R;

/**
 * 自定义倒计时
 */
public class CountDownTimerView extends CountDownTimer {
    private TextView mTextView;

    /**
     * @param textView          需要改变的 TextView
     * @param millisInFuture    总的倒计时时间
     * @param countDownInterval 改变的间隔时间
     */
    public CountDownTimerView(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        mTextView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false); // 设置按钮为不可点击
        // Seconds are truncated, so 1500 ms left shows 1.
        mTextView.setText(millisUntilFinished / 1000 + "秒后重新获取"); // 设置倒计时时间
        mTextView.setBackgroundResource(R.drawable.bg_identify_code_press);
        SpannableString spannableString = new SpannableString(mTextView.getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        // Only the first two characters turn red: the "59" of "59秒后重新获取", but for a single-digit
        // count, the digit and the 秒 after it.
        spannableString.setSpan(colorSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTextView.setText(spannableString);
    }

    @Override
    public void onFinish() {
        mTextView.setText("获取验证码");
        mTextView.setClickable(true);
        mTextView.setBackgroundResource(R.drawable.bg_identify_code_normal);
    }
}
