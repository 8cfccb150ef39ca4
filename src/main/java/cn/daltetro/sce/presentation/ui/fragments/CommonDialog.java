/*
 * Builds one AlertDialog from a single inflated layout and reshapes it according to a mode value.
 * Callers fill the title, message, button texts and listeners, mode, download flag and cancel
 * listener through the setters. All of this must happen before the fragment is shown, because
 * onCreateDialog reads those fields only once. The mode decides what is visible: alert hides the
 * right button, loading hides the buttons, title and message behind a progress indicator, and add
 * shows the indicator together with the message. onStart restyles the window for loading mode
 * only, and onCancel passes cancellations on to the optional listener.
 */
package cn.daltetro.sce.presentation.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.daltetro.sce.R;

public class CommonDialog extends DialogFragment {
    /**
     * ALERT-警告 CONFIRM-确认 LOADING-正在加载
     */
    public static final int MODE_ALERT = 1;
    public static final int MODE_CONFIRM = 2;
    public static final int MODE_LOADING = 3;
    public static final int MODE_ADD=4;
    /**
     * Assigned at the end of onCreateDialog; the default button listeners read it only when
     * clicked, which is after that assignment.
     */
    private Dialog mDialog;
    private String title;
    private String msg;
    private String leftButton;
    private String rightButton;
    private View.OnClickListener leftButtonListener;
    private View.OnClickListener rightButtonListener;
    /**
     * Defaults to MODE_CONFIRM, which has no branch in onCreateDialog, so a confirm dialog keeps
     * the layout as inflated, with both buttons showing.
     */
    private int currentMode = 2;
    private DialogInterface.OnCancelListener mOnCancelListener;
    /**
     * Chooses which of the layout's two progress bars serves as the loading indicator in loading
     * and add modes.
     */
    private boolean isDownLoading;//下载资源所用提示框的判定

    /**
     * Like the setters below, this only changes a field, so it has effect only if called before
     * onCreateDialog builds the dialog.
     */
    public void isDownLoading(boolean downLoading) {
        isDownLoading = downLoading;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }


    /**
     * A null listener is allowed; the left button then falls back to cancelling the dialog.
     */
    public void setConfirmButton(String leftButton, View.OnClickListener clickListener) {
        this.leftButton = leftButton;
        this.leftButtonListener = clickListener;
    }

    public void setCancelButton(String rightButton, View.OnClickListener clickListener) {
        this.rightButton = rightButton;
        this.rightButtonListener = clickListener;
    }

    /**
     * Called from onCancel, so it runs whenever the dialog is cancelled, including by the default
     * button listeners.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.mOnCancelListener = onCancelListener;
    }

    public void setMode(int mode) {
        this.currentMode = mode;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ProgressBar loadingIndicator;
        // Inflated with no parent; the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.dialog_confirm, null);
        TextView itemTitle = (TextView) view.findViewById(R.id.dialog_default_title);
        LinearLayout loadingLayout = (LinearLayout) view.findViewById(R.id.ll_loading_dialog);
        LinearLayout leftbuttonLayout = (LinearLayout) view.findViewById(R.id.ll_dialog_default_leftButton);
        LinearLayout rightbuttonLayout = (LinearLayout) view.findViewById(R.id.ll_dialog_default_rightButton);
        if (title != null) {
            itemTitle.setText(title);
        }
        TextView itemMessage = (TextView) view.findViewById(R.id.dialog_default_msg);
        if (msg != null) {
            itemMessage.setText(msg);
            itemMessage.setGravity(Gravity.CENTER);
        }
        Button leftButton = (Button) view.findViewById(R.id.dialog_default_leftButton);
        if (this.leftButton != null) {
            leftButton.setText(this.leftButton);
        }
        if (leftButtonListener != null) {
            leftButton.setOnClickListener(leftButtonListener);
        } else {
            // Cancel is used rather than dismiss so that onCancel and the caller's cancel listener
            // also run.
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.cancel();
                }
            });
        }
        Button rightButton = (Button) view.findViewById(R.id.dialog_default_rightButton);
        if (this.rightButton != null) {
            rightButton.setText(this.rightButton);
        }
        if (rightButtonListener != null) {
            rightButton.setOnClickListener(rightButtonListener);
        } else {
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.cancel();
                }
            });
        }
        // The indicator is resolved before the mode branches because both loading and add modes
        // make it visible.
        if (isDownLoading) {
            loadingIndicator = (ProgressBar) view.findViewById(R.id.dialog_default_loading_indicator2);
        } else {
            loadingIndicator = (ProgressBar) view.findViewById(R.id.dialog_default_loading_indicator);
        }
        LinearLayout buttonBar = (LinearLayout) view.findViewById(R.id.dialog_default_buttonBar);
        if (currentMode == MODE_ALERT) {
            rightbuttonLayout.setVisibility(View.GONE);
            itemTitle.setVisibility(View.VISIBLE);
            loadingLayout.setBackgroundResource(R.color.white);
            itemMessage.setBackgroundResource(R.color.white);
            itemMessage.setTextColor(getResources().getColor(R.color.black));
        } else if (currentMode == MODE_LOADING) {
            buttonBar.setVisibility(View.GONE);
            itemTitle.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingLayout.setBackgroundResource(R.color.transparent);
            itemMessage.setVisibility(View.GONE);
            // The message is hidden in loading mode, yet its colours are still set, matching the
            // add branch.
            itemMessage.setBackgroundResource(R.color.blue);
            itemMessage.setTextColor(getResources().getColor(R.color.white));
        } else if(currentMode == MODE_ADD) {
            buttonBar.setVisibility(View.GONE);
            itemTitle.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingLayout.setBackgroundResource(R.color.transparent);
            itemMessage.setVisibility(View.VISIBLE);
            itemMessage.setBackgroundResource(R.color.blue);
            itemMessage.setTextColor(getResources().getColor(R.color.white));
        }
        // The built dialog is kept in mDialog so the default button listeners can cancel it.
        return mDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // onStart runs after the dialog exists, and only in loading mode is the window given its
        // drawable background and sized to wrap its content.
        if (currentMode == MODE_LOADING && dialog != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_shap);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after the DialogFragment's own cancel handling; nothing is forwarded when no
        // listener was set.
        if(dialog!=null && mOnCancelListener!=null) {
            mOnCancelListener.onCancel(dialog);
        }
    }
}
