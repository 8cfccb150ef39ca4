/*
 * Builds a dialog from the peripheral address layout and lets the caller attach a click listener
 * to each address label and to the save button. The listener setters and getEditText rely on the
 * views bound in setCustomDialog. The constructor runs setCustomDialog before any of them can be
 * called. The layout is installed through the superclass, and the local setContentView overrides
 * do nothing, so later calls cannot replace it.
 */
package cn.daltetro.sce.presentation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.daltetro.sce.R;

public class PeripheralAddressDialog extends Dialog {
    private TextView mAddress1;
    private TextView mAddress2;
    private TextView mAddress3;
    private TextView mAddress4;
    private TextView mAddress5;
    private TextView mAddress6;
    private EditText mAddress7;
    private TextView mAddress8;
    private Button positiveButton;

    public PeripheralAddressDialog(Context context) {
        super(context, R.style.DialogTheme);
        setCustomDialog();
    }

    private void setCustomDialog() {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_peripheral_address, null);
        mAddress1 = mainView.findViewById(R.id.tv_p_address1);
        mAddress2 = mainView.findViewById(R.id.tv_p_address2);
        mAddress3 = mainView.findViewById(R.id.tv_p_address3);
        mAddress4 = mainView.findViewById(R.id.tv_p_address4);
        mAddress5 = mainView.findViewById(R.id.tv_p_address5);
        mAddress6 = mainView.findViewById(R.id.tv_p_address6);
        // mAddress8 holds the tv_p_address7 label and mAddress7 holds the et_p_address7 editor;
        // the setters and getEditText follow this pairing.
        mAddress8 = mainView.findViewById(R.id.tv_p_address7);
        mAddress7 = mainView.findViewById(R.id.et_p_address7);
        positiveButton = mainView.findViewById(R.id.btn_p_save);

        super.setContentView(mainView);
    }

    /**
     * Returns the et_p_address7 editor typed as View, so reading its text needs a cast to
     * EditText.
     */
    public View getEditText() {
        return mAddress7;
    }

    public void setOnAddress1Listener(View.OnClickListener onClickListener) {
        mAddress1.setOnClickListener(onClickListener);
    }

    public void setOnAddress2Listener(View.OnClickListener onClickListener) {
        mAddress2.setOnClickListener(onClickListener);
    }

    public void setOnAddress3Listener(View.OnClickListener onClickListener) {
        mAddress3.setOnClickListener(onClickListener);
    }

    public void setOnAddress4Listener(View.OnClickListener onClickListener) {
        mAddress4.setOnClickListener(onClickListener);
    }

    public void setOnAddress5Listener(View.OnClickListener onClickListener) {
        mAddress5.setOnClickListener(onClickListener);
    }

    public void setOnAddress6Listener(View.OnClickListener onClickListener) {
        mAddress6.setOnClickListener(onClickListener);
    }

    /**
     * Attaches the listener to mAddress8, the tv_p_address7 label, not to the editor.
     */
    public void setOnAddress7Listener(View.OnClickListener onClickListener) {
        mAddress8.setOnClickListener(onClickListener);
    }

    public void setOnPositiveListener(View.OnClickListener onClickListener) {
        positiveButton.setOnClickListener(onClickListener);
    }

    /**
     * Empty override: the view is set once, through super.setContentView in setCustomDialog, so
     * calls from outside have no effect.
     */
    @Override
    public void setContentView(int layoutResID) {
    }

    @Override
    public void setContentView(View view) {
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
    }

}
