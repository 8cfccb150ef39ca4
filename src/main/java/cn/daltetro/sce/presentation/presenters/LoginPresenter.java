/*
 * Login contract: login takes a username and password, and the View saves the name, password and a
 * token.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.ui.BaseView;

public interface LoginPresenter {

    interface View extends BaseView {
        void saveUser(String name, String pwd, String token);
    }

    void login(String username, String password);
}
