/*
 * Lists the files of the given type under a base directory and hands them to the Callback as
 * PictureStatus groups, each entry starting unchosen. The listing runs on run's thread. The
 * conversion and the callback run inside the Runnable posted to mMainThread, and the grouping
 * returned by LocalStorageDirectory is kept as it is.
 */
package cn.daltetro.sce.domain.interactors.impl;

import cn.daltetro.common.interactor.base.AbstractInteractor;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.domain.interactors.GetAllFilesInteractor;
import cn.daltetro.sce.presentation.model.PictureStatus;

import java.util.ArrayList;
import java.util.List;

public class GetAllFilesInteractorImpl extends AbstractInteractor implements GetAllFilesInteractor {
    private Callback mCallback;
    private String mBaseDir;
    private LocalStorageDirectory.FileType mFileType;

    public GetAllFilesInteractorImpl(String baseDir, LocalStorageDirectory.FileType fileType, Callback callback) {
        mCallback = callback;
        mBaseDir = baseDir;
        mFileType = fileType;
    }

    @Override
    public void run() {
        // Declared final so the posted Runnable can read it on the main thread.
        final List<List<String>> files = LocalStorageDirectory.getAllFiles(mBaseDir, mFileType);
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                List<List<PictureStatus>> pictureGroups = new ArrayList<>();
                // Each inner list becomes one group in the same order, e.g. [[a,b],[c]] gives two
                // groups of 2 and 1 PictureStatus items; an empty outer list delivers an empty
                // result.
                for (int i = 0; i < files.size(); i++) {
                    List<PictureStatus> list = new ArrayList<>();
                    for (int j = 0; j < files.get(i).size(); j++) {
                        PictureStatus pictureStatus = new PictureStatus();
                        pictureStatus.setFile(files.get(i).get(j));
                        // Every entry starts unselected, whatever state an earlier listing had.
                        pictureStatus.setChoose(false);
                        list.add(pictureStatus);
                    }
                    pictureGroups.add(list);
                }

                mCallback.onFilesRetrieved(pictureGroups);
            }
        });
    }
}
