/*
 * Query result body; Data holds the memos found as MemoMsg objects.
 */
package cn.daltetro.sce.domain.model;

/**
 * 留言查询结果的主体，Data 为查到的留言。
 */
public class MemosBody {
    private MemoMsg[] Data;

    public MemoMsg[] getData() {
        return Data;
    }
}
