/*
 * Gallery contract: pictures arrive as a list of lists addressed by position and index, and this
 * View, unlike most here, does not extend BaseView.
 */
package cn.daltetro.sce.presentation.presenters;

import cn.daltetro.sce.presentation.model.PictureStatus;

import java.util.List;

public interface GalleryPresenter {
    interface View {
        void showPicturesAll(List<List<PictureStatus>> list);
        void setPictureStatus(List<PictureStatus> list,int position,int index);
        void onPictureClicked(int position,int index,String sn);
    }

    void resume();
}
