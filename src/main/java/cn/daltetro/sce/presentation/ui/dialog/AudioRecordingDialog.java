/*
 * Shows a themed recording-status dialog and switches its icon, voice-level image and label
 * between recording, cancel and too-short states. showRecordingDialog must run first, because it
 * builds a new Dialog and binds the three views that every other method writes to. Each update
 * method checks that the dialog exists and is showing, so calls made before showing or after
 * dismissal do nothing. tooShort closes the dialog itself through a countdown timer. dimissDialog
 * clears mDialog, so later updates are ignored until the dialog is shown again.
 */
package cn.daltetro.sce.presentation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.daltetro.common.utils.SimpleCountDownTimer;
import cn.daltetro.sce.R;

public class AudioRecordingDialog {

    private Context mContext;
    private Dialog mDialog;
    private ImageView mIcon;
    private ImageView mVoice;
    private TextView mLabel;
    
    public AudioRecordingDialog(Context context) {
        mContext = context;
    }
    
    public void showRecordingDialog() {
        // Each call builds a fresh Dialog and overwrites the previous reference without dismissing
        // it.
        mDialog = new Dialog(mContext,R.style.AudioMsgDialogTheme);
        View mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_recorder,null);
        mDialog.setContentView(mView);
        
        mIcon = (ImageView) mView.findViewById(R.id.recorder_dialog_icon);
        mVoice = (ImageView) mView.findViewById(R.id.recorder_dialog_voice);
        mLabel = (TextView) mView.findViewById(R.id.recorder_dialog_label);
        
        mDialog.show();
    }
    
    public void recording() {
        if (mDialog != null && mDialog.isShowing()) {
            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.VISIBLE);
            mLabel.setVisibility(View.VISIBLE);
            
            mIcon.setImageResource(R.drawable.audio_record_dialog_recorder);
            mLabel.setText(R.string.msg_acti_dialog_splash_to_cancel);
        }
    }
    
    public void wantToCancel() {
        if (mDialog != null && mDialog.isShowing()) {
            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.GONE);
            mLabel.setVisibility(View.VISIBLE);
            
            mIcon.setImageResource(R.drawable.audio_record_dialog_cancel);
            mLabel.setText(R.string.msg_acti_button_cancel);
        }
    }
    
    public void tooShort() {
        if (mDialog != null && mDialog.isShowing()) {
            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.GONE);
            mLabel.setVisibility(View.VISIBLE);
            
            mIcon.setImageResource(R.drawable.audio_record_dialog_voice_too_short);
            mLabel.setText(R.string.msg_acti_dialog_recording_too_short);
            
            // When the timer finishes the dialog is dismissed; if it was already dismissed, the
            // showing check in dimissDialog makes this a no-op.
            SimpleCountDownTimer timer = new SimpleCountDownTimer(1) {
				
				@Override
				public void onFinish() {
					dimissDialog();
				}
			};
			timer.start();

        }
    }
    
    public void dimissDialog() {
        if (mDialog != null && mDialog.isShowing()) { 
            mDialog.dismiss();
            // Clearing the reference makes the null check in every update method fail, so updates
            // that arrive after dismissal are ignored.
            mDialog = null;
        }
    }
    
    public void updateVoiceLevel(int level) {
        if (mDialog != null && mDialog.isShowing()) { 
            // 通过资源名称去查找资源ID
            int resID = mContext.getResources().getIdentifier("v" + level, "drawable", mContext.getPackageName());
            mVoice.setImageResource(resID);
        }
    }
}
