/*
 * Password-change contract: getCode requests a check code, then modify submits the phone, new
 * password and code, and View.modify receives the phone and password.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.ui.BaseView;

public interface ChangePasswordPresenter {
    interface View extends BaseView {
        void modify(String phoneNum, String pwd);
    }

    void modify(String phone,String password,String code);

    void getCode(String phone);
}
