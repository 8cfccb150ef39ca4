/*
 * Untitled dialog built from a layout with one EditText and confirm and cancel buttons. The
 * constructor fills in the text and hint. Callers attach click listeners to the two buttons and
 * reach the field through getEditText.
 */
package cn.daltetro.sce.presentation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import cn.daltetro.sce.R;

/**
 * 输入一行文字（密码、号码）的对话框，带确定和取消按钮
 */
public class PasswordSettingDialog extends Dialog {
    private EditText mEditText;

    public PasswordSettingDialog(Context context, String text, String hint) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_password_setting);
        mEditText = (EditText) findViewById(R.id.et_password_setting);
        mEditText.setText(text);
        mEditText.setHint(hint);
        // Puts the cursor after prefilled text. A null text skips this step, since it has no
        // length.
        if (text != null) {
            mEditText.setSelection(text.length());
        }
    }

    /**
     * Returned as a View, so callers cast it to EditText to change its input type or read it.
     */
    public View getEditText() {
        return mEditText;
    }

    /**
     * Nothing here dismisses the dialog on a click, so the listener given here has to close it
     * itself.
     */
    public void setOnPositiveListener(View.OnClickListener listener) {
        findViewById(R.id.bt_password_setting_confirm).setOnClickListener(listener);
    }

    public void setOnNegativeListener(View.OnClickListener listener) {
        findViewById(R.id.bt_password_setting_cancel).setOnClickListener(listener);
    }
}
