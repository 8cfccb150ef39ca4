/*
 * Interactor contract whose Callback reports whether adding a device succeeded.
 */
package cn.daltetro.sce.domain.interactors;

import cn.daltetro.common.interactor.base.Interactor;

public interface AddDeviceInteractor extends Interactor {
    interface Callback {
        void onDeviceAdded(boolean isSuccess);
    }
}
