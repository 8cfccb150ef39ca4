/*
 * Turns press-and-hold on a button into recording events. Pressing starts recording, and dragging
 * outside the button's bounds (or more than 50 px above or below it) arms cancelling. Dragging
 * back re-arms recording, and lifting either finishes or cancels. A three-value state drives both
 * the listener calls and the button label. The listener must be set before the first touch because
 * every branch calls it directly.
 */
package cn.daltetro.sce.presentation.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import cn.daltetro.sce.R;

/**
 * 自定义录音按钮
 */
public class AudioRecorderButton extends Button {
    private static final int DISTANCE_Y_CANCEL = 50;
    private ButtonState mButtonState = ButtonState.NORMAL;
    private EventListener mEventListener;

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    private enum ButtonState {
        NORMAL, START_RECORDING, CANCEL_RECORDING
    }

    public AudioRecorderButton(Context context) {
        this(context, null);
    }

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mButtonState == ButtonState.NORMAL) {
                    mButtonState = ButtonState.START_RECORDING;
                    mEventListener.startRecording();
                    setText(R.string.msg_acti_button_recording);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Listener calls happen only when the state changes, so further move events inside
                // the same zone report nothing more.
                if (wantToCancel(x, y)) {
                    if (mButtonState != ButtonState.CANCEL_RECORDING) {
                        mButtonState = ButtonState.CANCEL_RECORDING;
                        mEventListener.aboutToCancel();
                        setText(R.string.msg_acti_button_cancel);
                    }
                } else {
                    if (mButtonState != ButtonState.START_RECORDING) {
                        mButtonState = ButtonState.START_RECORDING;
                        mEventListener.cancelToCancel();
                        setText(R.string.msg_acti_button_recording);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken over by a parent discards the recording, like the cancel zone.
                mButtonState = ButtonState.CANCEL_RECORDING;
            // ACTION_CANCEL falls through to here, so a taken-over gesture reports cancel; either
            // way the state and label return to normal for the next press.
            case MotionEvent.ACTION_UP:
                if (mButtonState == ButtonState.CANCEL_RECORDING) {
                    mEventListener.cancel();
                } else {
                    mEventListener.finishRecording();
                }
                mButtonState = ButtonState.NORMAL;
                setText(R.string.msg_acti_button_normal);
                break;
        }
        // The base class still receives every event, so pressed appearance and click handling keep
        // working.
        return super.onTouchEvent(event);
    }

    // 判断滑动距离
    private boolean wantToCancel(int x, int y) {
        // Coordinates are relative to the view, so any sideways exit cancels while vertically
        // there is 50 px of slack: on a 120 px tall button, y = -40 keeps recording, and y = -60
        // or y = 171 cancels.
        return x < 0 || x > getWidth() || y < -DISTANCE_Y_CANCEL || y > getHeight() + DISTANCE_Y_CANCEL;
    }

    public interface EventListener {
        void startRecording();

        void aboutToCancel();

        void cancelToCancel();

        void cancel();

        void finishRecording();
    }
}
