/*
 * Interactor contract for loading local files; the Callback gets them grouped as nested lists of
 * PictureStatus.
 */
package cn.daltetro.sce.domain.interactors;

import cn.daltetro.common.interactor.base.Interactor;
import cn.daltetro.sce.presentation.model.PictureStatus;

import java.util.List;

public interface GetAllFilesInteractor extends Interactor {
    interface Callback {
        void onFilesRetrieved(List<List<PictureStatus>> result);
    }
}
