/*
 * Adds a device to the local DeviceRepository unless one with the same serial is already stored,
 * and reports the outcome through the Callback. The constructor only stores its arguments; the
 * lookup and insert happen in run, and each result is posted through mMainThread so the callback
 * runs there rather than on run's thread. A new device is inserted and reported as true. An
 * existing device is reported as true when its mobile is set and as false otherwise, and neither
 * case changes the stored record.
 */
package cn.daltetro.sce.domain.interactors.impl;

import cn.daltetro.common.interactor.base.AbstractInteractor;
import cn.daltetro.sce.domain.interactors.AddDeviceInteractor;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;

public class AddDeviceInteractorImpl extends AbstractInteractor implements AddDeviceInteractor {
    private Callback mCallback;
    private DeviceRepository mDeviceRepository;
    private String mSerialNumber;
    private String mPassword;
    private String mName;
    private int isMaster;
    private String mobile;
    private String address;
    private String port;

    public AddDeviceInteractorImpl(DeviceRepository deviceRepository, String serialNumber,
                                   String password, String name, int master,String mobile,String address,String port,Callback callback)  {
        mCallback = callback;
        mDeviceRepository = deviceRepository;
        mSerialNumber = serialNumber;
        mPassword = password;
        mName = name;
        isMaster = master;
        this.mobile =mobile;
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        Device oldDevice;
        //判断本地设备列表是否存在该设备;
        oldDevice = mDeviceRepository.getDeviceBySN(mSerialNumber);
        // Only a serial with no stored device leads to an insert; the new Device is built from the
        // constructor's fields plus a literal 0.
        if(oldDevice==null){
            Device device = new Device(mSerialNumber, mPassword, mName, 0, isMaster,mobile,address,port);
            mDeviceRepository.insert(device);
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onDeviceAdded(true);
                }
            });
        }
        else if(oldDevice!=null&&oldDevice.getMobile()!=null){
            // The serial is already stored and that record has a mobile value; success is reported
            // although nothing is inserted or changed.
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onDeviceAdded(true);
                }
            });
        }

        else{
            //如果已存在，返回 存在标识false
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onDeviceAdded(false);
                }
            });
        }
    }


}
