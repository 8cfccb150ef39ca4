/*
 * AlertDialog wrapping a single NumberPicker. The caller sets the range and a listener. Confirm
 * hands the picker's current value to the listener, and cancel just closes the dialog.
 */
package cn.daltetro.sce.presentation.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

import cn.daltetro.sce.R;

/**
 * 在一个范围内选一个整数的对话框，确定后回调所选的数
 */
public class NumberPickerDialog extends AlertDialog {
    private NumberPicker mPicker;
    /**
     * May stay null, in which case confirming only closes the dialog.
     */
    private OnNumberSelectedListener mListener;

    public interface OnNumberSelectedListener {
        void onNumberSelected(int number);
    }

    public NumberPickerDialog(Context context) {
        super(context);
        mPicker = new NumberPicker(context);
        setView(mPicker);
        setButton(BUTTON_POSITIVE, context.getString(R.string.confirm), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onNumberSelected(mPicker.getValue());
                }
            }
        });
        // A null listener makes the cancel button do nothing beyond the dialog's own dismissal.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }

    /**
     * @param current 初始值，超出范围时取最近的边界
     */
    public void setPickerRange(int current, int min, int max) {
        // The bounds are set before the value so that NumberPicker clamps the value into the new
        // range. For example, current 150 with a range of 0 to 100 shows 100. NumberPicker rejects
        // negative bounds.
        mPicker.setMinValue(min);
        mPicker.setMaxValue(max);
        mPicker.setValue(current);
    }

    public void setOnNumberSelectedListener(OnNumberSelectedListener listener) {
        mListener = listener;
    }
}
