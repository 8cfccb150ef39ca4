/*
 * Contract for the device-list screen: the presenter loads all devices or only networked ones,
 * deletes or unbinds a device, backs up and restores, and logs in to a device. The View shows the
 * devices, progress for socket connection and login, and the outcome of each action through its
 * boolean callbacks.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.ui.BaseView;

import java.util.List;

public interface DeviceListPresenter {
    interface View extends BaseView {
        void showText(int id);
        void showDevices(List<Device> devices);

        void onEditListItem(Device device,int index);
        void onDeleteListItem(Device device);
        void onClickListItem(Device device);
        void onBackup(boolean isSuccess);
        void onRestore(boolean isSuccess);
        void onLogin(Device device);
        void showSocketConnectingProgress();
        void showLoginingProgress();
        void updateView(boolean isNetWork);
    }

    void resume();

    void stop();

    List<Device> getAllDevice();

    List<Device> getAllNetWorkDevice();

    void deleteDevice(Device device);

    void deleteBindDevice(Device device);

    void backup();

    void restore();

    void login(Device device);
}
