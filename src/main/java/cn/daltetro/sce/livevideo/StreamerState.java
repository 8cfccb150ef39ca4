/*
 * Event posted on EventBus by LiveVideoViewerHelper that pairs a cid with one of four states. The
 * constructor takes cid first and state second, and both fields stay mutable through setters.
 */
package cn.daltetro.sce.livevideo;

public class StreamerState {
    public enum State {
        OFFLINE,
        ONLINE,
        DISCONNECTED,
        CONNECTED // 视频通道连接
    }

    private State mState;
    private long mCid;

    public StreamerState(long cid,State state) {
        mState = state;
        mCid = cid;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        this.mState = state;
    }

    public long getCid() {
        return mCid;
    }

    public void setCid(long cid) {
        this.mCid = cid;
    }
}
