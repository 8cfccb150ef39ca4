/*
 * Interactor contract for removing a device; its Callback receives the device that was removed.
 */
package cn.daltetro.sce.domain.interactors;

import cn.daltetro.common.interactor.base.Interactor;
import cn.daltetro.sce.presentation.model.Device;

public interface DeleteDeviceInteractor extends Interactor {
    interface Callback {
        void onDeviceDeleted(Device device);
    }
}
