/*
 * Shows a non-cancelable launcher dialog and lets the caller update its version text and progress
 * bar while it is showing. show must come first, since it builds the dialog and binds both views.
 */
package cn.daltetro.sce.presentation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.daltetro.sce.R;

public class LauncherDialog {
    private Dialog mDialog;
    private TextView mVersionName;
    private ProgressBar mInitProgressBar;
    private Context mContext;
    public LauncherDialog(Context context) {
        mContext = context;
    }
    public void show() {
        mDialog = new Dialog(mContext,R.style.LauncherDialogTheme);
        View mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_launcher,null);
        mDialog.setContentView(mView);
        mVersionName = (TextView) mView.findViewById(R.id.launcher_dialog_version_name);
        mInitProgressBar = (ProgressBar) mView.findViewById(R.id.launcher_dialog_progress_bar);
        // Back presses cannot close the dialog, so it stays until dismiss is called.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    public void dismiss() {
       // Unlike the update methods this has no null check, so show must have run first.
       mDialog.dismiss();
    }

    public void updateVersion(String versionName) {
        if (mDialog != null && mDialog.isShowing()) {
            mVersionName.setText(versionName);
        }
    }

    public void updateProgress(int progress) {
        if (mDialog != null && mDialog.isShowing()) {
            mInitProgressBar.setProgress(progress);
        }
    }
}
