/*
 * Shopping contract: login takes a username and password, and the View opens either a default URL
 * or a given one.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.ui.BaseView;

    public interface ShoppingPresenter {

        interface View extends BaseView {
            void openUrl();
            void openUrl(String url);
        }

        void login(String username,String pwd);
    }
