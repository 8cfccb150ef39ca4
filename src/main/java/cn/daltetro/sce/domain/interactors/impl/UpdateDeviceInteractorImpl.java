/*
 * Writes the given Device back through the repository's update and then posts a no-argument
 * completion to the Callback on the main thread. The update runs on run's own thread. If update
 * throws, run ends before posting, so the callback is not called.
 */
package cn.daltetro.sce.domain.interactors.impl;

import cn.daltetro.common.interactor.base.AbstractInteractor;
import cn.daltetro.sce.domain.interactors.UpdateDeviceInteractor;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;

public class UpdateDeviceInteractorImpl extends AbstractInteractor implements UpdateDeviceInteractor {
    private Callback mCallback;
    private Device mDevice;
    private DeviceRepository mDeviceRepository;

    public UpdateDeviceInteractorImpl(Device device, DeviceRepository deviceRepository, Callback callback) {
        mCallback = callback;
        mDevice = device;
        mDeviceRepository = deviceRepository;
    }

    @Override
    public void run() {
        // Which stored record is changed is decided by the repository from the Device passed in;
        // this class does not check that it exists.
        mDeviceRepository.update(mDevice);
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onDeviceUpdated();
            }
        });
    }
}
