/*
 * Interactor contract whose Callback signals that a device update has finished.
 */
package cn.daltetro.sce.domain.interactors;

import cn.daltetro.common.interactor.base.Interactor;

public interface UpdateDeviceInteractor extends Interactor {
    interface Callback {
        void onDeviceUpdated();
    }
}
