/*
 * Robolectric tests drive the message list, voice recording, alarm records and phone binding
 * screens against stub servers started in setUp. They seed the local message and alarm
 * repositories, then check list rows, bubbles, unread marks, toasts and the stub device's state.
 * Each test gets a fresh device, created and opened with the same password. The shared field mMsgs
 * is both where the msg helper inserts rows and where assertions read stored statuses back. Live
 * arrivals come as broadcasts built by each activity's newIntent, and the main looper is idled
 * after each one so its receiver runs before the next assertion.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.daltetro.common.utils.DateAndTime;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.common.utils.Utils;
import cn.daltetro.sce.Devices;
import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.interactors.GetOfflineMsgInteractor;
import cn.daltetro.sce.domain.interactors.impl.GetOfflineMsgInteractorImpl;
import cn.daltetro.sce.domain.model.AlarmMsg;
import cn.daltetro.sce.domain.model.Memos;
import cn.daltetro.sce.message.MediaManager;
import cn.daltetro.sce.presentation.model.MultiMediaMsg;
import cn.daltetro.sce.storage.AlarmMsgRepositoryImpl;
import cn.daltetro.sce.storage.MsgRepositoryImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Bytes the stub device is made to speak while the record button is held; only their passing
     * through matters here.
     */
    private static final byte[] VOICE = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};
    private String mSN;
    private MsgRepositoryImpl mMsgs;

    /**
     * Order matters here: the servers must run before Users.newDevice can register a serial, the
     * device must exist before Devices.open, and the repository is built on the application
     * instance afterwards.
     */
    @Before
    public void setUp() throws Exception {
        Servers.start();
        mSN = Users.newDevice("111111");
        Devices.open(mSN, "111111");
        mMsgs = new MsgRepositoryImpl(ClientApp.getInstance());
    }

    /**
     * The receiver depends on the sender. A message from the device serial is addressed to "ALL",
     * and any other sender's message is addressed to the serial. So msg(path, mSN, ...) gets
     * receiver "ALL", while a message from the current user or a bound phone gets mSN. The
     * creation time is fixed, and every message is inserted before it is returned.
     */
    private MultiMediaMsg msg(String path, String sender, MultiMediaMsg.Status status) {
        MultiMediaMsg msg = new MultiMediaMsg();
        msg.setMsgFilePath(path);
        msg.setMsgFileType(MultiMediaMsg.FileType.AUDIO);
        msg.setMsgSender(sender);
        msg.setMsgReceiver(sender.equals(mSN) ? "ALL" : mSN);
        msg.setMsgStatus(status);
        msg.setMsgCreationTime("2026-12-01 08:00:00");
        mMsgs.insert(msg);
        return msg;
    }

    /**
     * Asks the adapter for a fresh view each call instead of reading an on-screen child, so it
     * needs no layout and always reflects the adapter's current data.
     */
    private static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.lv_msg);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads, through the drawable's Robolectric shadow, which resource the row's background was
     * created from; tests compare it with bubble_yellow and bubble_green to tell received rows
     * from sent ones.
     */
    private static int bubble(View row) {
        return shadowOf(row.findViewById(R.id.contentWithBackground).getBackground()).getCreatedFromResId();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The x position is always 10; y picks the case, with 10 meaning the finger is on the button
     * and -500 meaning it has moved far above it.
     */
    private static void touch(View button, int action, int y) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void messagesListedOneReceivedLiveAndPlayed() throws Exception {
        // The same path is stored as the message's file and registered below as a media data
        // source, so the click can play it.
        String heard = "/sdcard/S09/" + mSN + "/MediaReceived/a.amr";
        msg(heard, mSN, MultiMediaMsg.Status.RECEIVED_NOT_READ);
        // Sent by the current user, so its receiver is the serial and it should show a green
        // bubble with the sent-not-read mark.
        msg("/sdcard/S09/" + mSN + "/MediaSend/b.amr", ClientApp.getInstance().getCurrentUserName(), MultiMediaMsg.Status.SEND_NOT_READ);
        MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_msg);
        assertEquals(2, list.getAdapter().getCount());
        // Rows follow the order the two messages were inserted: the device's message at 0 is
        // yellow with the unread mark.
        assertEquals(R.drawable.bubble_yellow, bubble(row(activity, 0)));
        assertTrue(shown(row(activity, 0), R.id.msg_not_read));
        assertEquals(R.drawable.bubble_green, bubble(row(activity, 1)));
        assertTrue(shown(row(activity, 1), R.id.msg_send_not_read));

        // The device screen stores a received message and tells the open screen.
        activity.sendBroadcast(MsgActivity.newIntent("/sdcard/S09/" + mSN + "/MediaReceived/c.jpg", "2026-12-02 09:00:00", 10, mSN));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver, and
        // without it the count would still be 2.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList("2026-12-02 09:00:00"), Screens.texts(row(activity, 2)));
        assertTrue(shown(row(activity, 2), R.id.txtMessage));

        // ShadowMediaPlayer only prepares sources it has info for: a 3000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(heard), new ShadowMediaPlayer.MediaInfo(3000, 0));
        list.performItemClick(row(activity, 0), 0, 0);
        // MediaManager keeps its player in a static field, read by reflection to confirm playback
        // started.
        MediaPlayer player = ReflectionHelpers.getStaticField(MediaManager.class, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertFalse(shown(row(activity, 0), R.id.msg_not_read));
        // The click changes the stored status too, not only the row's mark.
        assertEquals(MultiMediaMsg.Status.RECEIVED_READ, mMsgs.getMessages(mSN).get(0).getMsgStatus());
    }

    @Test
    public void aVoiceMessageRecordedSentAndThenRead() throws Exception {
        // Set one second back so the offline-message query window below opens before the recording
        // began.
        long start = System.currentTimeMillis() - 1000;
        MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
        View button = activity.findViewById(R.id.btn_record);
        touch(button, MotionEvent.ACTION_DOWN, 10);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Devices.speak(VOICE);
        // Holding the button this long keeps release from taking the too-short path that a quick
        // press and release takes in the next test.
        Thread.sleep(1600);
        touch(button, MotionEvent.ACTION_UP, 10);
        // Sending finishes asynchronously, so this waits for the confirmation toast rather than
        // asserting at once.
        Waits.until("sent", () -> Screens.toasted("留言已发送"));
        List<MultiMediaMsg> stored = mMsgs.getMessages(mSN);
        assertEquals(1, stored.size());
        assertEquals(MultiMediaMsg.Status.SEND_NOT_READ, stored.get(0).getMsgStatus());
        // The stored file name is used twice: to check that the path lies in the device's
        // media-send directory, and to match the Url of the read receipt.
        String name = new File(stored.get(0).getMsgFilePath()).getName();
        assertEquals(LocalStorageDirectory.getFileLocalPath(mSN, LocalStorageDirectory.FileType.MEDIA_SEND, null, name),
                stored.get(0).getMsgFilePath());
        assertTrue(shown(row(activity, 0), R.id.msg_send_not_read));

        // The cloud answers the device's read receipt under the name it was sent with.
        final Memos[] memos = new Memos[1];
        // Queries the cloud stub from start to one second ahead. The callback writes into a
        // one-element array because the anonymous class can only capture effectively final locals.
        // Failure is ignored, so a failed query ends in the wait timing out.
        new GetOfflineMsgInteractorImpl(mSN, "111111", time(start), time(System.currentTimeMillis() + 1000),
                new GetOfflineMsgInteractor.Callback() {
                    @Override
                    public void getMsgSucess(Memos objects) {
                        memos[0] = objects;
                    }

                    @Override
                    public void failedToGetMsg(String cause) {
                    }
                }).execute();
        Waits.until("memos", () -> memos[0] != null);
        // The first memo's XML carries the MemoType and Url elements compared below.
        String xml = memos[0].getMemos().getData()[0].getXml();
        assertEquals("msg_have_read", Utils.getXmlElementByTag(xml, "MemoType"));
        assertEquals(name, Utils.getXmlElementByTag(xml, "Url"));

        // This broadcast carries only the stored file path, with an empty time and sender. It
        // marks the sent row read, so neither unread mark remains.
        activity.sendBroadcast(MsgActivity.newIntent(stored.get(0).getMsgFilePath(), "", -1, ""));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(shown(row(activity, 0), R.id.msg_send_not_read));
        assertFalse(shown(row(activity, 0), R.id.msg_not_read));
    }

    /**
     * Formats milliseconds into the year-to-seconds text form the offline-message interactor
     * takes.
     */
    private static String time(long millis) {
        return DateAndTime.getTimeInFormat(new Date(millis), DateAndTime.Format.YYYY_MM_DD_HH_MM_SS);
    }

    @Test
    public void aRecordingTooShortOrCancelledIsNotSent() throws Exception {
        MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
        View button = activity.findViewById(R.id.btn_record);
        // Down then up with no wait gives the too-short label in the recorder dialog.
        touch(button, MotionEvent.ACTION_DOWN, 10);
        touch(button, MotionEvent.ACTION_UP, 10);
        assertEquals("录音时间太短", Screens.dialogText(R.id.recorder_dialog_label));

        touch(button, MotionEvent.ACTION_DOWN, 10);
        // Moving to y -500 switches the label to the release-to-cancel text, and releasing there
        // closes the dialog without sending.
        touch(button, MotionEvent.ACTION_MOVE, -500);
        assertEquals("松开手指，取消发送", Screens.dialogText(R.id.recorder_dialog_label));
        Devices.speak(VOICE);
        Thread.sleep(1600);
        touch(button, MotionEvent.ACTION_UP, -500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A gesture that the list takes over cancels too, and the next press records again.
        touch(button, MotionEvent.ACTION_DOWN, 10);
        // ACTION_CANCEL closes the dialog; the next press reopening it shows that the recording
        // state was reset.
        touch(button, MotionEvent.ACTION_CANCEL, 10);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        touch(button, MotionEvent.ACTION_DOWN, 10);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        touch(button, MotionEvent.ACTION_CANCEL, 10);
        // None of the gestures in this test stored a message or added a row.
        assertTrue(mMsgs.getMessages(mSN).isEmpty());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_msg)).getAdapter().getCount());
    }

    /**
     * The local path holds either a text description or a clip file path; each alarm is stored
     * unread with the device serial as sender.
     */
    private AlarmMsg alarm(String date, String path) {
        AlarmMsg alarm = new AlarmMsg();
        alarm.setDate(date);
        alarm.setLocalPath(path);
        alarm.setState(AlarmMsg.State.NOT_READ);
        alarm.setSender(mSN);
        new AlarmMsgRepositoryImpl(ClientApp.getInstance()).insert(alarm);
        return alarm;
    }

    @Test
    public void alarmsListedOneAddedLiveAndOneWatched() throws Exception {
        alarm("2026-12-01 08:00:00", "门磁 @大门 报警");
        alarm("2026-12-01 09:00:00", "/sdcard/S09/" + mSN + "/AlarmFiles/a.mp4");
        AlarmRecordsActivity activity = Robolectric.buildActivity(AlarmRecordsActivity.class).setup().get();
        // Rows are newest first. An alarm with a file path shows its time and the unread label,
        // and a text alarm shows its description.
        assertEquals(Arrays.asList("2026-12-01 09:00:00", "未读"), Screens.row(activity, R.id.rv_alarms, 0));
        assertEquals(Arrays.asList("2026-12-01 08:00:00", "门磁 @大门 报警"), Screens.row(activity, R.id.rv_alarms, 1));

        String clip = "/sdcard/S09/" + mSN + "/AlarmFiles/b.mp4";
        alarm("2026-12-02 10:00:00", clip);
        // The alarm must already be in the repository; the broadcast only tells the open screen to
        // add it.
        activity.sendBroadcast(AlarmRecordsActivity.newIntent(clip, "2026-12-02 10:00:00"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rv_alarms)).getAdapter().getItemCount());
        // RecyclerView rows exist only after layout, so this waits for the new row to be drawn
        // before reading it.
        Waits.until("laid out", () -> Screens.row(activity, R.id.rv_alarms, 0).contains("2026-12-02 10:00:00"));

        // Clicking the clip image starts a VIEW intent on the file's URI and marks the alarm read.
        Screens.rowView(activity, R.id.rv_alarms, 0, R.id.iv_alarm_list_item).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("file://" + clip, play.getDataString());
        Waits.until("read", () -> Screens.row(activity, R.id.rv_alarms, 0).contains("已读"));

        // A new screen loads from the repository, showing that the read state was stored and that
        // the newest-first order holds.
        AlarmRecordsActivity again = Robolectric.buildActivity(AlarmRecordsActivity.class).setup().get();
        assertEquals(Arrays.asList("2026-12-02 10:00:00", "已读"), Screens.row(again, R.id.rv_alarms, 0));
        assertEquals(Arrays.asList("2026-12-01 09:00:00", "未读"), Screens.row(again, R.id.rv_alarms, 1));
    }

    /**
     * Clicking the bind menu item starts UserInfoActivity; the captured intent is used to build it
     * so its extras reach the screen.
     */
    private static UserInfoActivity openUserInfo() {
        MsgActivity messages = Robolectric.buildActivity(MsgActivity.class).setup().get();
        shadowOf(messages).clickMenuItem(R.id.action_bind_user);
        Intent bind = shadowOf(messages).getNextStartedActivity();
        return Robolectric.buildActivity(UserInfoActivity.class, bind).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aPhoneUserBoundWithTheCodeOwnsTheirMessages() throws Exception {
        String phone = "13900000077";
        UserInfoActivity activity = openUserInfo();
        type(activity, R.id.phone_number, phone);
        activity.findViewById(R.id.get_verify_code).performClick();
        Waits.until("code", () -> Screens.toasted("验证码已发送"));
        // The right code is read from the stub server's record of codes sent to each phone.
        type(activity, R.id.verify_code, DeviceServer.device(mSN).userCodes.get(phone));
        activity.findViewById(R.id.check_verify_code).performClick();
        Waits.until("bound", () -> Screens.toasted("绑定成功"));
        assertTrue(activity.isFinishing());
        assertTrue(DeviceServer.device(mSN).users.contains(phone));

        // A message from the bound phone still gets a green bubble after the current user name
        // changes to "default", so sent rows are recognised by bound users and not only by the
        // current one.
        msg("/sdcard/S09/" + mSN + "/MediaSend/d.amr", phone, MultiMediaMsg.Status.SEND_NOT_READ);
        ClientApp.getInstance().setCurrentUserName("default");
        MsgActivity messages = Robolectric.buildActivity(MsgActivity.class).setup().get();
        assertEquals(R.drawable.bubble_green, bubble(row(messages, 0)));
    }

    @Test
    public void bindingRefusesABadPhoneOrCodeAndTellsAUserAlreadyBound() throws Exception {
        String phone = "13900000078";
        UserInfoActivity activity = openUserInfo();
        // With no phone entered, the toast appears at once without a request, so no wait is
        // needed.
        activity.findViewById(R.id.get_verify_code).performClick();
        assertEquals("请输入手机号码", Screens.toast());
        // The server refuses this number, and the failure toast includes the server's error code.
        type(activity, R.id.phone_number, "12345");
        activity.findViewById(R.id.get_verify_code).performClick();
        Waits.until("refused", () -> Screens.toasted("获取验证码失败（160001）"));

        type(activity, R.id.phone_number, phone);
        activity.findViewById(R.id.get_verify_code).performClick();
        Waits.until("code", () -> Screens.toasted("验证码已发送"));
        // A code shorter than six digits is refused locally before any request.
        type(activity, R.id.verify_code, "123");
        activity.findViewById(R.id.check_verify_code).performClick();
        assertEquals("请输入6位验证码", Screens.toast());
        String code = DeviceServer.device(mSN).userCodes.get(phone);
        // Picks a code that surely differs from the real one: "000001" if the real code is
        // "000000", otherwise "000000".
        type(activity, R.id.verify_code, code.equals("000000") ? "000001" : "000000");
        activity.findViewById(R.id.check_verify_code).performClick();
        Waits.until("wrong", () -> Screens.toasted("验证码错误"));
        assertFalse(activity.isFinishing());
        assertFalse(DeviceServer.device(mSN).users.contains(phone));

        // A phone already bound is told so, and is bound on this phone too.
        DeviceServer.device(mSN).users.add(phone);
        // Because the phone was first added to the stub's users, the right code now takes the
        // already-bound branch. The screen still finishes and makes the phone the current user.
        type(activity, R.id.verify_code, code);
        activity.findViewById(R.id.check_verify_code).performClick();
        Waits.until("exists", () -> Screens.toasted("该用户已绑定过"));
        assertTrue(activity.isFinishing());
        assertEquals(phone, ClientApp.getInstance().getCurrentUserName());
    }
}
