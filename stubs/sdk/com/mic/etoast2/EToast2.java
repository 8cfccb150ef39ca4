/*
 * Stand-in for the EToast2 library (no registry serves it): only the members this app calls.
 * show() shows a platform Toast on the UI thread, from whichever thread calls it; a duration
 * over two seconds is a long toast.
 */
package com.mic.etoast2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class EToast2 {
    private final Context mContext;
    private final CharSequence mText;
    private final int mDuration;

    private EToast2(Context context, CharSequence text, int duration) {
        mContext = context;
        mText = text;
        mDuration = duration;
    }

    public static EToast2 makeText(Context context, String text, int duration) {
        return new EToast2(context, text, duration);
    }

    public static EToast2 makeText(Context context, int resId, int duration) {
        return new EToast2(context, context.getText(resId), duration);
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, mText,
                        mDuration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
