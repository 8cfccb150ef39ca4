/*
 * Wraps CountDownTimer for a duration given in seconds. It uses the same duration as the tick
 * interval and leaves onTick empty, so subclasses supply onFinish.
 */
package cn.daltetro.common.utils;

import android.os.CountDownTimer;

public abstract class SimpleCountDownTimer extends CountDownTimer {
    /***
     * @param time 时间（秒）
     */
    public SimpleCountDownTimer(int time) {
        super(time * 1000, time * 1000);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
