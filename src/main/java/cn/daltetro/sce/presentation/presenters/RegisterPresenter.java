/*
 * Registration contract: getCode requests a check code for a mobile number, and register submits
 * the phone, password and code; the View can show error text.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.ui.BaseView;

public interface RegisterPresenter {
    interface View extends BaseView {
        void showErroTxt(String errorMsg);
        void register(String phone, String psw);// 注册成功显示
    }

    void register(String phone,String psw,String code);

    void getCode(String mobile);
}
