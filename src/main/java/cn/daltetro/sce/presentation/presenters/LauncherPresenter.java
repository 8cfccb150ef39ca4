/*
 * Launcher contract with a start/stop lifecycle; the View navigates to login or shows an
 * init-failure dialog.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.ui.BaseView;

public interface LauncherPresenter {
    interface View extends BaseView {
        void navigateToLoginActivity();
        void showInitFailedDialog();
    }

    void start();
    void stop();
}
