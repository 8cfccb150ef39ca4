/*
 * Tests voice and video calls between a logged-in account and a stub device through the stub call
 * platform. setUp creates and logs in a fresh account, waits for its call registration, then
 * creates a device and makes it current. The helpers start the call screen either from the intent
 * the app raises when the platform rings (ringing) or directly with the device's SN (calling).
 * Each test checks the screen's tip text and AgoraRTCManager's static flags against the call's
 * state on the stub.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.rtc.AgoraRTCManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.CallServer;
import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private String mMobile;
    private String mSN;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        mMobile = Users.newAccount("abc123");
        Users.logIn(mMobile, "abc123");
        // Registration with the call platform is answered asynchronously, so the tests start only
        // once registerRsp is set.
        Waits.until("registered for calls", () -> AgoraRTCManager.registerRsp != null);
        mSN = Users.newDevice("111111");
        ClientApp.getInstance().setCurrentSN(mSN);
    }

    private static String tip(ActivityController<NetworkCallActivity> call) {
        return ((TextView) call.get().findViewById(R.id.tip)).getText().toString();
    }

    /** The call screen the platform rings, as the app starts it. */
    private static ActivityController<NetworkCallActivity> ringing() throws Exception {
        // A one-element array lets the lambda keep the intent it polled, since captured locals
        // must be effectively final.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the loop keeps the first one to
        // appear and the same ring is not taken twice.
        Waits.until("ringing", () -> (started[0] = shadowOf(ClientApp.getInstance()).getNextStartedActivity()) != null);
        assertEquals(NetworkCallActivity.class.getName(), started[0].getComponent().getClassName());
        // The screen is built from that intent so it gets the call's extras as the app sent them.
        return Robolectric.buildActivity(NetworkCallActivity.class, started[0]).setup();
    }

    private ActivityController<NetworkCallActivity> calling() {
        Intent intent = new Intent(ClientApp.getInstance(), NetworkCallActivity.class).putExtra("deviceSN", mSN);
        return Robolectric.buildActivity(NetworkCallActivity.class, intent).setup();
    }

    private static void hangUp(ActivityController<NetworkCallActivity> call) {
        call.get().findViewById(R.id.hangout_call).performClick();
        // The hang-up button must finish the screen. The lifecycle is then driven to destroy so
        // the screen's teardown runs before the test goes on.
        assertTrue(call.get().isFinishing());
        call.pause().stop().destroy();
    }

    @Test
    public void anIncomingCallRingsIsPickedUpAndHungUp() throws Exception {
        CallServer.Call call = CallServer.call(mSN, mMobile);
        ActivityController<NetworkCallActivity> screen = ringing();
        // An incoming call's tip is the caller's SN followed by the incoming-call suffix.
        assertEquals(mSN + "来电...", tip(screen));
        screen.get().findViewById(R.id.pickup_call).performClick();
        // Both sides must agree: the client has joined its channel, and the stub marks the call
        // TALKING.
        Waits.until("talking", () -> AgoraRTCManager.isInChannel && call.state.equals("TALKING"));

        hangUp(screen);
        Waits.until("ended", () -> call.state.equals("ENDED"));
        assertFalse(AgoraRTCManager.isInChannel);
    }

    @Test
    public void anOutgoingVoiceCallIsAnswered() throws Exception {
        ActivityController<NetworkCallActivity> screen = calling();
        // A screen opened with a deviceSN extra places the call, so its pickup button is hidden.
        assertEquals(View.GONE, screen.get().findViewById(R.id.pickup_call).getVisibility());
        Waits.until("answered", () -> tip(screen).equals(mSN + "已接通") && AgoraRTCManager.isInChannel);
        assertEquals("TALKING", CallServer.lastCall(mMobile, mSN).state);
    }

    @Test
    public void anOutgoingVideoCallIsAnsweredAndHungUpAndTheNextCallRings() throws Exception {
        // Building the video screen alone places the call. A single child in the remote container
        // means the device's video has been attached.
        ActivityController<VideoChatViewActivity> video = Robolectric.buildActivity(VideoChatViewActivity.class).setup();
        final ViewGroup remote = (ViewGroup) video.get().findViewById(R.id.remote_video_view_container);
        Waits.until("the device's video", () -> remote.getChildCount() == 1);
        assertTrue(Screens.texts(video.get().findViewById(R.id.log_recycler_view)).contains("已接通"));
        CallServer.Call call = CallServer.lastCall(mMobile, mSN);

        video.get().findViewById(R.id.hang_up).performClick();
        video.pause().stop().destroy();
        Waits.until("ended", () -> call.state.equals("ENDED"));

        // The next call from the device rings and joins its channel.
        CallServer.Call next = CallServer.call(mSN, mMobile);
        // Shows that after a video call ends, the app can still ring for a new call and join its
        // channel.
        ringing().get().findViewById(R.id.pickup_call).performClick();
        Waits.until("talking", () -> AgoraRTCManager.isInChannel && next.state.equals("TALKING"));
    }

    @Test
    public void aSecondCallIsAnsweredBusyWhileInACall() throws Exception {
        CallServer.Call call = CallServer.call(mSN, mMobile);
        ActivityController<NetworkCallActivity> screen = ringing();
        screen.get().findViewById(R.id.pickup_call).performClick();
        Waits.until("talking", () -> AgoraRTCManager.isInChannel);

        // While one call is being talked, a call from a second device is answered BUSY and raises
        // no new screen.
        CallServer.Call second = CallServer.call(Users.newDevice("222222"), mMobile);
        Waits.until("busy", () -> second.state.equals("BUSY"));
        assertNull(shadowOf(ClientApp.getInstance()).getNextStartedActivity());

        hangUp(screen);
        Waits.until("the first call ended", () -> call.state.equals("ENDED"));
    }

    @Test
    public void anOfflineOrSilentCalleeAndAHangUpFromTheDevice() throws Exception {
        DeviceServer.DeviceState device = DeviceServer.device(mSN);
        // With the device offline, calling ends at the offline tip instead of ringing.
        device.online = false;
        ActivityController<NetworkCallActivity> offline = calling();
        Waits.until("offline", () -> tip(offline).equals(mSN + "不在线"));
        hangUp(offline);

        // Unanswered: hanging up stops the device ringing.
        device.online = true;
        device.callAnswer = null;
        ActivityController<NetworkCallActivity> silent = calling();
        // Waits until the call rings on the stub and the client has flagged it as outgoing.
        Waits.until("ringing", () -> CallServer.lastCall(mMobile, mSN) != null
                && CallServer.lastCall(mMobile, mSN).state.equals("RINGING") && AgoraRTCManager.isOutgoing);
        assertEquals("正在呼叫" + mSN + "...", tip(silent));
        CallServer.Call unanswered = CallServer.lastCall(mMobile, mSN);
        hangUp(silent);
        Waits.until("stopped ringing", () -> unanswered.state.equals("ENDED"));

        // The device hangs up: the call screen closes and the channel is left.
        CallServer.Call call = CallServer.call(mSN, mMobile);
        ActivityController<NetworkCallActivity> screen = ringing();
        screen.get().findViewById(R.id.pickup_call).performClick();
        Waits.until("talking", () -> AgoraRTCManager.isInChannel);
        // The stub ends the call from the device's side. The screen must close on its own and the
        // client must leave the channel.
        CallServer.hangUp(call);
        Waits.until("closed", () -> screen.get().isFinishing() && !AgoraRTCManager.isInChannel);
    }
}
