/*
 * Event value that ServerConnector posts, either CONNECTED or CONNECT_FAILED, fixed at
 * construction.
 */
package cn.daltetro.common.socket;

/**
 * ServerConnector 通过 EventBus 发出的连接状态。
 */
public class SocketState {
    public enum State {
        CONNECTED,
        CONNECT_FAILED
    }

    private State mState;

    public SocketState(State state) {
        mState = state;
    }

    public State getState() {
        return mState;
    }
}
