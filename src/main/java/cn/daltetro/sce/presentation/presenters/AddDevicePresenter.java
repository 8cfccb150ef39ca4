/*
 * Contract between the add-device screen and its presenter: the presenter adds or updates a device
 * and looks up a device address, and the View receives the results through callbacks.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.ui.BaseView;

public interface AddDevicePresenter {
    interface View extends BaseView {
        void onDeviceAdded(boolean isSuccess);
        void onDeviceUpdated();
        void cancelDialog();
    }

    void addDevice(String sn, String password,
                   String alias, int loginMode,
                   String mobile, String lanIp, String port);

    void updateDevice(Device device);

    String getDeviceAddress(String sn, String mPsw);

    void resume();
}
