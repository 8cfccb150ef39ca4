/*
 * Wraps a single MemosBody under the property Memos, which stays null until set.
 */
package cn.daltetro.sce.domain.model;

public class Memos {
    private MemosBody Memos;

    public MemosBody getMemos() {
        return Memos;
    }

    public void setMemos(MemosBody memos) {
        this.Memos = memos;
    }
}
