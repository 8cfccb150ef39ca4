/*
 * Shows a dialog with a seek bar and a value label, and keeps the bar's progress equal to the
 * number in the label. The label starts from the string passed to the constructor, and each later
 * change to its text is parsed and copied onto the bar. Callers reach the label through
 * getTextView. The setContentView overrides keep the inflated layout in place.
 */
package cn.daltetro.sce.presentation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.daltetro.sce.R;

/**
 * 自定义下载弹框
 */
public class DownLoadDialog extends Dialog {
    public DownLoadDialog(Context context) {
        super(context, R.style.DialogTheme);
        setCustomDialog();
    }
    public DownLoadDialog(Context context,String mConfigValue) {
        super(context, R.style.DialogTheme);
        this.mVolumeValue = mConfigValue;
        setCustomDialog();

    }

    /**
     * Only replaces the stored string; the label and the bar are filled from it once, during
     * construction.
     */
    public void getValue(String mValue){
        mVolumeValue = mValue;
    }

    private SeekBar mSbVolume;
    private TextView mTvValue;
    private String mVolumeValue;

    private void setCustomDialog() {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_download, null);
        mSbVolume = mView.findViewById(R.id.sb_volume);
        mTvValue = mView.findViewById(R.id.tv_volume_value);

        // A null or empty string leaves the layout's default text and progress; any other
        // non-numeric string makes parseInt throw NumberFormatException.
        if(mVolumeValue != null && !mVolumeValue.equals("")){
            mTvValue.setText(mVolumeValue);
            int mDialogValue = Integer.parseInt(mVolumeValue);
            mSbVolume.setProgress(mDialogValue);
        }
        mTvValue.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text changed to an empty or non-numeric value makes parseInt throw
                // NumberFormatException here.
                int mDialogValue = Integer.parseInt(mTvValue.getText().toString());
                mSbVolume.setProgress(mDialogValue);
            }
        });
        // Calls the superclass directly because this class's own setContentView overrides do
        // nothing.
        super.setContentView(mView);
    }
    public View getTextView(){
        return mTvValue;
    }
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
