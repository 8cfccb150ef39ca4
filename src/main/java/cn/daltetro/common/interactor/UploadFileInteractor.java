/*
 * Upload job contract whose callback receives the uploaded file's URL.
 */
package cn.daltetro.common.interactor;

import cn.daltetro.common.interactor.base.Interactor;

public interface UploadFileInteractor extends Interactor {
    interface Callback {
        void fileUploaded(String fileUrl);
    }
}
