/*
 * Loads the picture files for the device that `ClientApp` currently reports, each time the screen
 * resumes, and hands the grouped result to the view. The presenter passes itself to the interactor
 * as its callback, so the result comes back to `onFilesRetrieved`.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.interactors.GetAllFilesInteractor;
import cn.daltetro.sce.domain.interactors.impl.GetAllFilesInteractorImpl;
import cn.daltetro.sce.presentation.model.PictureStatus;
import cn.daltetro.sce.presentation.presenters.GalleryPresenter;

import java.util.List;

public class GalleryPresenterImpl implements GalleryPresenter, GetAllFilesInteractor.Callback {

    private GalleryPresenter.View mView;


    public GalleryPresenterImpl(View view) {
        mView = view;
    }

    @Override
    public void resume() {
        // The current SN is read again on every resume, so a change of device shows up the next
        // time the screen returns.
        new GetAllFilesInteractorImpl(ClientApp.getInstance().getCurrentSN(), LocalStorageDirectory.FileType.PICTURE,
                this).execute();
    }

    @Override
    public void onFilesRetrieved(List<List<PictureStatus>> files) {
        // The nested lists are passed to the view unchanged.
        mView.showPicturesAll(files);
    }
}
