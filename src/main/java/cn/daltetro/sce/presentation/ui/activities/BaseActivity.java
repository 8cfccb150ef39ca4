/*
 * Gives subclass activities one shared dialog slot plus toast and alert helpers. Every dialog
 * helper first closes the current dialog through dismissDialog, builds a fresh CommonDialog
 * through initDialog or initDownLoadDialog with this activity as its cancel listener, sets a mode
 * and text, and shows it under the fragment tag "mCommonDialog". Loading dialogs can also arm a
 * countdown whose finish closes the dialog and toasts a timeout message. dismissDialog, onCancel
 * and the countdown all share mTimer, so closing or cancelling the dialog also stops any pending
 * timeout. Toasts go through EToast2 and fall back to a plain Toast if that throws.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.daltetro.common.utils.SimpleCountDownTimer;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.BaseView;
import cn.daltetro.sce.presentation.ui.fragments.CommonDialog;

import com.mic.etoast2.EToast2;

public class BaseActivity extends AppCompatActivity implements BaseView,
        DialogInterface.OnCancelListener {

    /**
     * Pending timeout for a loading dialog; it is non-null only from startTimer until the timer
     * finishes, dismissDialog runs, or the dialog is cancelled.
     */
    private CountDownTimer mTimer = null;

    /**
     * The single dialog currently shown; each helper replaces it rather than stacking a second
     * one, and dismissDialog resets it to null.
     */
    protected CommonDialog mCommonDialog = null;

    /**
     * Fallback Toast kept between calls, so a later message changes the text of this same toast
     * instead of making a new one.
     */
    private Toast mToast = null;

    /**
     * Only called right after a loading dialog is shown; on finish it closes that dialog, clears
     * the timer and toasts timeoutMsg, which is a string resource id.
     */
    private void startTimer(int totalSeconds, final int timeoutMsg) {
        mTimer = new SimpleCountDownTimer(totalSeconds) {
            @Override
            public void onFinish() {
                dismissDialog();
                mTimer = null;

                showToastMsg(timeoutMsg);
            }
        };
        mTimer.start();
    }

    /**
     * Registering this activity as the cancel listener routes a user cancel to onCancel, which
     * stops any pending timeout.
     */
    private void initDialog(boolean cancelable) {
        mCommonDialog = new CommonDialog();
        mCommonDialog.setCancelable(cancelable);
        mCommonDialog.setOnCancelListener(this);
    }
    /**
     * Same as initDialog but marks the dialog as a download dialog first; only the private
     * showDownLoadingDialog uses it.
     */
    private void initDownLoadDialog(boolean cancelable) {
        mCommonDialog = new CommonDialog();
        mCommonDialog.isDownLoading(true);
        mCommonDialog.setCancelable(cancelable);
        mCommonDialog.setOnCancelListener(this);
    }

    /**
     * 弹出确认框
     *
     * @param titleResID_
     *            标题的ius id
     * @param messageResID_
     *            消息内容的id
     * @param confirmListener_
     *            确认按钮listener
     */
    protected void showConfirmDialog(int titleResID_, int messageResID_,
                                     View.OnClickListener confirmListener_) {
        // dismissDialog also cancels a pending timeout, so the old timer cannot later close this
        // new dialog.
        if (mCommonDialog != null) {
            dismissDialog();
        }
        // Not cancelable, so the dialog closes only through its button or dismissDialog.
        initDialog(false);

        mCommonDialog.setMode(CommonDialog.MODE_CONFIRM);
        // A title id of -1 skips setTitle, leaving the title to CommonDialog.
        if (titleResID_ != -1) {
            mCommonDialog.setTitle(getResources().getString(titleResID_));
        }
        mCommonDialog.setMessage(getResources().getString(messageResID_));
        // A null label leaves the button text to CommonDialog; only the listener is supplied.
        mCommonDialog.setConfirmButton(null, confirmListener_);
        // Every helper uses this same tag, matching the single mCommonDialog slot.
        mCommonDialog.show(getSupportFragmentManager(), "mCommonDialog");
    }

    /**
     * 弹出确认或者取消框
     *
     * @param titleResID_
     *            标题的ius id
     * @param messageResID_
     *            消息内容的id
     * @param confirmListener_
     *            confirm 确认按钮listener
     * @param cancelListener_
     *            cancel 取消按钮listener
     */
    protected void showConfirmAndCancelDialog(int titleResID_,
                                              int messageResID_, View.OnClickListener confirmListener_,
                                              View.OnClickListener cancelListener_) {
        if (mCommonDialog != null) {
            dismissDialog();
        }
        initDialog(false);

        mCommonDialog.setMode(CommonDialog.MODE_CONFIRM);
        if (titleResID_ != -1) {
            mCommonDialog.setTitle(getResources().getString(titleResID_));
        }
        mCommonDialog.setMessage(getResources().getString(messageResID_));
        mCommonDialog.setConfirmButton(null, confirmListener_);
        mCommonDialog.setCancelButton(null, cancelListener_);
        mCommonDialog.show(getSupportFragmentManager(), "mCommonDialog");
    }

    /**
     * Takes ready-made strings instead of resource ids, so there is no -1 check and the title is
     * always passed through.
     */
    protected void showConfirmAndCancelDialog2(String title_,
                                               String message_, View.OnClickListener confirmListener_,
                                               View.OnClickListener cancelListener_) {
        if (mCommonDialog != null) {
            dismissDialog();
        }
        initDialog(false);

        mCommonDialog.setMode(CommonDialog.MODE_CONFIRM);
        mCommonDialog.setTitle(title_);
        mCommonDialog.setMessage(message_);
        mCommonDialog.setConfirmButton(null, confirmListener_);
        mCommonDialog.setCancelButton(null, cancelListener_);
        mCommonDialog.show(getSupportFragmentManager(), "mCommonDialog");
    }

    /**
     * 预警显示
     *
     * @param titleResID_
     *            标题的string id
     * @param messageResID_
     *            消息内容的id
     */
    protected void showAlertDialog(int titleResID_, int messageResID_) {
        if (mCommonDialog != null) {
            dismissDialog();
        }
        initDialog(false);

        // Alert mode with no button listener attached.
        mCommonDialog.setMode(CommonDialog.MODE_ALERT);
        if (titleResID_ != -1) {
            mCommonDialog.setTitle(getResources().getString(titleResID_));
        }
        mCommonDialog.setMessage(getResources().getString(messageResID_));
        mCommonDialog.show(getSupportFragmentManager(), "mCommonDialog");
    }

    /**
     * 预警显示
     *
     * @param titleResID_
     *            标题的string id
     * @param msg_
     *            消息内容
     */
    protected void showAlertDialog(int titleResID_, String msg_) {
        if (mCommonDialog != null) {
            dismissDialog();
        }
        initDialog(false);

        mCommonDialog.setMode(CommonDialog.MODE_ALERT);
        if (titleResID_ != -1) {
            mCommonDialog.setTitle(getResources().getString(titleResID_));
        }
        mCommonDialog.setMessage(msg_);
        // show commits a fragment transaction, which throws IllegalStateException once the
        // activity's state has been saved; here the error is only printed, the dialog is not
        // shown, and mCommonDialog still holds it until the next dismissDialog.
        try {
            mCommonDialog.show(getSupportFragmentManager(), "mCommonDialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * 弹出一个对话框
     *
     * @param titleResID_
     *            标题的string id
     * @param messageResID_
     *            消息内容的id
     * @param confirmListener_
     *            确认按钮listener
     */
    protected void showAlertDialog(int titleResID_, int messageResID_,
                                   View.OnClickListener confirmListener_) {
        if (mCommonDialog != null) {
            dismissDialog();
        }
        initDialog(false);

        mCommonDialog.setMode(CommonDialog.MODE_ALERT);
        if (titleResID_ != -1) {
            mCommonDialog.setTitle(getResources().getString(titleResID_));
        }
        mCommonDialog.setMessage(getResources().getString(messageResID_));
        mCommonDialog.setConfirmButton(null, confirmListener_);
        mCommonDialog.show(getSupportFragmentManager(), "mCommonDialog");
    }

    /**
     * 弹出加载ProgressDialog
     *
     * @param messageResID_
     *            消息字符串的id
     * @param cancelable_
     *            是否可取消
     */
    private void showLoadingDialog(int messageResID_, boolean cancelable_) {
        if (mCommonDialog != null) {
            dismissDialog();
        }
        initDialog(cancelable_);

        // Unlike the public overloads, the cancelable flag is passed straight through to the
        // dialog.
        mCommonDialog.setMode(CommonDialog.MODE_LOADING);
        mCommonDialog.setMessage(getResources().getString(messageResID_));
        mCommonDialog.show(getSupportFragmentManager(), "mCommonDialog");
    }

    /**
     * 弹出等待ProgressDialog
     *
     * @param messageResID_
     *            消息字符串的id
     * @param cancelable_
     *            是否可取消
     */
    private void showWaitingDialog(int messageResID_, boolean cancelable_) {
        if (mCommonDialog != null) {
            dismissDialog();
        }
        initDialog(cancelable_);

        // Same flow as the loading dialog but in MODE_ADD.
        mCommonDialog.setMode(CommonDialog.MODE_ADD);
        mCommonDialog.setMessage(getResources().getString(messageResID_));
        mCommonDialog.show(getSupportFragmentManager(), "mCommonDialog");
    }


    /**
     * 弹出下载进度dialog
     *
     * @param messageResID_
     *            消息字符串的id
     * @param cancelable_
     *            是否可取消
     */
    private void showDownLoadingDialog(int messageResID_, boolean cancelable_) {
        if (mCommonDialog != null) {
            dismissDialog();
        }
        // Uses the download-flagged dialog before switching to loading mode.
        initDownLoadDialog(cancelable_);
        mCommonDialog.setMode(CommonDialog.MODE_LOADING);
        mCommonDialog.setMessage(getResources().getString(messageResID_));
        mCommonDialog.show(getSupportFragmentManager(), "mCommonDialog");
    }

    /**
     * 弹出加载dialog
     *
     * @param loadingStrID
     *            消息字符串的id
     * @param msgResID_
     *            提示的消息
     * @param timeoutSeconds
     *            超时时间
     */
    protected void showLoadingDialog(int loadingStrID, int msgResID_,
                                     int timeoutSeconds) {
        // Both branches show a cancelable loading dialog; only a positive timeout arms the timer.
        // For example, a timeoutSeconds of 10 shows the dialog and, once the 10-second countdown
        // ends, closes it and toasts msgResID_; 0 or less shows it with no timeout, so it stays
        // until dismissDialog, hideProgress or a user cancel.
        if (timeoutSeconds > 0) {
            showLoadingDialog(loadingStrID, true);
            startTimer(timeoutSeconds, msgResID_);
        } else {

            showLoadingDialog(loadingStrID, true);
        }
    }

    /**
     * 弹出下载进度dialog
     *
     * @param loadingStrID
     *            消息字符串的id
     * @param msgResID_
     *            提示的消息
     * @param timeoutSeconds
     *            超时时间
     */
    protected void showDownLoadingDialog(int loadingStrID, int msgResID_,
                                         int timeoutSeconds) {
        // With a positive timeout the download-flagged dialog is shown and timed; otherwise the
        // plain loading dialog is shown, without the download flag and without a timer.
        if (timeoutSeconds > 0) {
            showDownLoadingDialog(loadingStrID, true);
            startTimer(timeoutSeconds, msgResID_);
        } else {

            showLoadingDialog(loadingStrID, true);
        }
    }

    /**
     * 弹出加载ProgressDialog
     *
     * @param loadingStrID
     *            消息字符串的id
     */
    protected void showLoadingDialog(int loadingStrID) {
        // Not cancelable and has no timeout, so only dismissDialog or hideProgress closes it.
        showLoadingDialog(loadingStrID, false);
    }


    /**
     * 弹出等待ProgressDialog
     *
     * @param loadingStrID
     *            消息字符串的id
     */
    protected void showWaitingDialog(int loadingStrID) {
        showWaitingDialog(loadingStrID, false);
    }

    /**
     * Stops the timer before dismissing so its onFinish cannot fire after the dialog is gone;
     * calling it with nothing shown is a no-op.
     */
    protected void dismissDialog() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mCommonDialog == null) {
            return;
        }

        // Dismissing while allowing state loss avoids the IllegalStateException that a plain
        // dismiss can throw after the activity's state is saved.
        mCommonDialog.dismissAllowingStateLoss();
        mCommonDialog = null;
    }

    @Override
    public void showToastMsg(String message) {
        Log.e("message=",message + "!!!!");
        try {
            EToast2.makeText(ClientApp.getInstance().getApplicationContext(),message,2000).show();
        }catch (Exception e){
            e.printStackTrace();
            if (this.mToast != null) {
                this.mToast.setText(message);
                this.mToast.show();
            } else {
                this.mToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                this.mToast.show();
            }
        }
    }

    @Override
    public void showToastMsg(int message) {
        showToastMsg(getResources().getString(message));
    }


    @Override
    public void showAlertMsg(String message) {
        // Goes through the showAlertDialog overload that catches IllegalStateException, using the
        // common alert title and no button.
        showAlertDialog(R.string.base_acti_dialog_alert_common_title, message);
    }

    @Override
    public void showAlertMsg(int messageResId) {
        showAlertMsg(getResources().getString(messageResId));
    }

    @Override
    public void hideProgress() {
        dismissDialog();
    }

    /**
     * Only stops the timeout; mCommonDialog stays set after a cancel until the next dismissDialog
     * or show call replaces it.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.e("savedInstanceState===","savedInstanceState");
        startActivity(new Intent(this,FirstActivity.class));
    }
}
