/*
 * Download job contract; its callback reports each file as a saved local path or a failed URL.
 */
package cn.daltetro.common.interactor;

import cn.daltetro.common.interactor.base.Interactor;

public interface DownloadFileInteractor extends Interactor {
    interface Callback {
        void downloadDone(String localPath);

        void downloadFailed(String url);
    }
}
