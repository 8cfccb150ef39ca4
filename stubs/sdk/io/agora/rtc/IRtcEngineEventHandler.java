/*
 * Plain stand-in for the Agora RTC SDK's event handler (no registry serves the SDK): only the
 * callbacks this app overrides. See RtcEngine.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onError(int err) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }
}
