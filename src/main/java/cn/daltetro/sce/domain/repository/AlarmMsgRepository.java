/*
 * Declares how alarm records are stored, updated and fetched, with lookup and single deletion
 * keyed by the sender string.
 */
package cn.daltetro.sce.domain.repository;

import cn.daltetro.sce.domain.model.AlarmMsg;

import java.util.List;

public interface AlarmMsgRepository {
    public void insert(AlarmMsg alarmMsg);
    public void delete(String sender);
    public void deleteAll();
    public void update(AlarmMsg alarmMsg);
    public List<AlarmMsg> getAlarms(String sender);
}
