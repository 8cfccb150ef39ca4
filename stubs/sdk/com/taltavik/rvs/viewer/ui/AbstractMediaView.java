/*
 * Plain stand-in for the RVS viewer SDK (no registry serves it): only the members this app
 * calls. See GLMediaView.
 */
package com.taltavik.rvs.viewer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbstractMediaView extends View {
    public enum LinkCameraError {
        NOT_BOUND,
        STREAMER_NOT_CONNECTED
    }

    public enum VideoRenderType {
        FIT_XY
    }

    protected AbstractMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
