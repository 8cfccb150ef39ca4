/*
 * Interactor contract for fetching offline messages; the Callback gets parsed Memos or an error
 * text.
 */
package cn.daltetro.sce.domain.interactors;

import cn.daltetro.common.interactor.base.Interactor;
import cn.daltetro.sce.domain.model.Memos;

public interface GetOfflineMsgInteractor extends Interactor {
    interface Callback {
        void getMsgSucess(Memos memos);

        void failedToGetMsg(String error);
    }
}
