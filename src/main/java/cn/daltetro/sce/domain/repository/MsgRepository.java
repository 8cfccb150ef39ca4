/*
 * Declares storage for MultiMediaMsg objects, grouped by sender for lookup and deletion, with
 * status changes applied by message ID.
 */
package cn.daltetro.sce.domain.repository;

import cn.daltetro.sce.presentation.model.MultiMediaMsg;

import java.util.List;

public interface MsgRepository {
    public void insert(MultiMediaMsg msg);
    public void delete(String sender);
    public List<MultiMediaMsg> getMessages(String sender);
    public void updateStatus(String msgID, MultiMediaMsg.Status status);
}
