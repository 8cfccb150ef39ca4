/*
 * Connects the viewer SDK to one streamer, identified by a cid and credentials, and binds that
 * streamer to the view once an EventBus state event reports it connected. The presenter registers
 * on the default bus when it is built and unregisters in `stop()`. `start` records the cid, so
 * state events for other streamers are ignored.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.util.Log;

import cn.daltetro.sce.livevideo.StreamerState;
import cn.daltetro.sce.presentation.presenters.LiveVideoPresenter;

import com.taltavik.rvs.viewer.Viewer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveVideoPresenterImpl implements LiveVideoPresenter {

    private View mView;
    /**
     * Set in `start`; until then it is 0, so a CONNECTED event arriving before `start` is ignored
     * unless its cid is 0.
     */
    private long mCid;

    public LiveVideoPresenterImpl(View view){
        mView = view;

        EventBus.getDefault().register(this);
    }

    @Override
    public void start(long cid, String username, String password) {
        mCid = cid;
        // The outcome does not come back as a return value; it arrives later as a `StreamerState`
        // event, handled in `onStreamerStateChanged`.
        Viewer.getViewer().connectStreamer(cid, username, password);
        Log.e("connect", "connect");
    }

    @Override
    public void stop() {
        // After this call no more state events reach the presenter, so the view is not bound
        // again.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStreamerStateChanged(StreamerState state){
        Log.e("`", "onStreamerStateChanged:"+state.getState());
        // Only CONNECTED triggers any action; every other state is just logged.
        switch (state.getState()){
            case CONNECTED:
                // Only this view's own streamer; other views connect theirs.
                if (state.getCid() == mCid) {
                    mView.bindStreamer(state.getCid());
                }
                break;
            default:
                break;
        }


    }
}
