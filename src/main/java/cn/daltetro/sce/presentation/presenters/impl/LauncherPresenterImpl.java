/*
 * Starts the live-video SDK login through the shared helper and listens on the default EventBus
 * for the login result. It registers on the bus in its constructor, so it can receive events
 * before `start()` is called. `stop()` must be called to unregister; otherwise the bus keeps a
 * reference to this presenter.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.content.Context;

import cn.daltetro.sce.livevideo.LiveVideoViewerHelper;
import cn.daltetro.sce.livevideo.SDKLoginResult;
import cn.daltetro.sce.presentation.presenters.LauncherPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LauncherPresenterImpl implements LauncherPresenter {

    Context mContext;

    LauncherPresenter.View mView;

    private boolean loginSucess;

    public LauncherPresenterImpl(Context context, LauncherPresenter.View view){
        mContext = context;
        mView = view;

        EventBus.getDefault().register(this);
    }

    @Override
    public void start() {
        LiveVideoViewerHelper.getInstance(mContext).login();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginResult(SDKLoginResult result){
        // Delivered on the main thread; each result overwrites the flag, so it holds the outcome
        // of the latest login event.
        loginSucess = result.isSuccess();
    }

    @Override
    public void stop() {
        EventBus.getDefault().unregister(this);
    }
}
