/*
 * Start-screen contract: checkVersion takes no arguments, and the View can log in or download a
 * given url and version.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.ui.BaseView;

public interface FirstPresenter {
    interface View extends BaseView {
        void login();

        void down(String url,String version);
    }

    void checkVersion();

}
