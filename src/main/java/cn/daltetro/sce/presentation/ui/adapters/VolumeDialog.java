/*
 * Reuses the one-line text dialog for entering a volume. It is prefilled with the given volume,
 * hinted from a string resource, and its keyboard is switched to plain digits.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.ui.dialog.PasswordSettingDialog;

/**
 * 输入主机音量（0-100）的对话框
 */
public class VolumeDialog extends PasswordSettingDialog {

    public VolumeDialog(Context context, String volume) {
        super(context, volume, context.getString(R.string.volume_hint));
        ((EditText) getEditText()).setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
