/*
 * Deletes a stored device by its serial and then posts the same Device object to the Callback on
 * the main thread. The repository call runs on run's own thread, and the callback follows it.
 */
package cn.daltetro.sce.domain.interactors.impl;

import cn.daltetro.common.interactor.base.AbstractInteractor;
import cn.daltetro.sce.domain.interactors.DeleteDeviceInteractor;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;

public class DeleteDeviceInteractorImpl extends AbstractInteractor implements DeleteDeviceInteractor {
    private Callback mCallback;
    private DeviceRepository mDeviceRepository;
    private Device mDevice;

    public DeleteDeviceInteractorImpl(DeviceRepository deviceRepository, Device device, Callback callback) {
        mCallback = callback;
        mDeviceRepository = deviceRepository;
        mDevice = device;
    }

    @Override
    public void run() {
        // Deletion is keyed only by the serial; the device's other fields play no part.
        mDeviceRepository.delete(mDevice.getSn());
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                // Receives the caller's original Device instance, which is still usable for
                // updating the UI after the stored row is gone.
                mCallback.onDeviceDeleted(mDevice);
            }
        });
    }
}
