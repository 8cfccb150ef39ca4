/*
 * User-center contract; its View adds nothing to BaseView, and the presenter declares no methods.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.ui.BaseView;

public interface UserCenterPresenter {

    interface View extends BaseView {

    }
}
