/*
 * Tests the screens that show a device's saved media and its live streams: the picture album, the
 * recorded video list with its player, empty lists, and the multi-stream view. Media files are
 * written straight into the device's local folders, one folder per day, and each screen loads them
 * from there. The list helpers lay a RecyclerView out at a fixed size, so view holders exist for
 * the cells they click. Deletions are checked on disk, and reloads are waited on through adapter
 * counts or the activity's file lists.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.livevideo.LiveVideoViewerHelper;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.model.PictureStatus;
import cn.daltetro.sce.presentation.services.GetDeviceService;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import com.taltavik.rvs.viewer.ui.GLMediaView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.Accounts;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private String mSN;

    @Before
    public void setUp() {
        Servers.start();
        mSN = Users.newDevice("111111");
        // The media screens take the device from the current serial, so files saved under mSN are
        // the ones they list.
        ClientApp.getInstance().setCurrentSN(mSN);
    }

    /** A file as live video leaves it: under the device's folder of its type, in a day's folder. */
    private String save(LocalStorageDirectory.FileType type, String day, String name) throws Exception {
        String path = LocalStorageDirectory.getFileLocalPath(mSN, type, null, day + "/" + name);
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Three bytes so every saved file is non-empty.
            out.write(new byte[]{1, 2, 3});
        }
        return path;
    }

    private static RecyclerView list(android.app.Activity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        // A fixed 1080x1920 layout creates holders for the visible positions; cell throws for a
        // position not laid out.
        Screens.layOut(list, 1080, 1920);
        return list;
    }

    private static View cell(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static int count(android.app.Activity activity, int id) {
        // Reads the adapter count without laying out, so it can be polled while the list loads.
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    @Test
    public void theAlbumListsSharesAndDeletesPictures() throws Exception {
        String[] days = {"20261201", "20261202", "20261203", "20261204"};
        String[] paths = new String[4];
        for (int i = 0; i < 4; i++) {
            paths[i] = save(LocalStorageDirectory.FileType.PICTURE, days[i], "p" + i + ".jpg");
        }
        HistoryPictureActivity activity = Robolectric.buildActivity(HistoryPictureActivity.class).setup().get();
        Waits.until("pictures", () -> count(activity, R.id.history_picture_list) == 4);

        // The newest day first; a tap shows it big, and it is shared as a file.
        cell(list(activity, R.id.history_picture_list), 0, R.id.iv_picture).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_big_picture).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(paths[3])), share.getParcelableExtra(Intent.EXTRA_STREAM));
        activity.findViewById(R.id.iv_big_picture).performClick();

        // Edit: two ticked one by one are deleted.
        shadowOf(activity).clickMenuItem(R.id.menu_item_delete);
        RecyclerView pictures = list(activity, R.id.history_picture_list);
        cell(pictures, 0, R.id.iv_picture).performClick();
        cell(pictures, 1, R.id.iv_picture).performClick();
        activity.findViewById(R.id.tv_delete).performClick();
        // Rows 0 and 1 are the two newest, so paths[3] and paths[2] go and the two oldest stay.
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        assertEquals(Arrays.asList(true, true, false, false),
                Arrays.asList(new File(paths[0]).exists(), new File(paths[1]).exists(), new File(paths[2]).exists(), new File(paths[3]).exists()));

        // All chosen, then one unticked: that one stays.
        Waits.until("reloaded", () -> count(activity, R.id.history_picture_list) == 2);
        activity.findViewById(R.id.tv_check_all).performClick();
        // Check all picks both pictures left; unticking the newer, paths[1] at position 0, leaves
        // only paths[0] deleted.
        cell(list(activity, R.id.history_picture_list), 0, R.id.iv_picture).performClick();
        activity.findViewById(R.id.tv_delete).performClick();
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        assertFalse(new File(paths[0]).exists());
        assertTrue(new File(paths[1]).exists());
    }

    /** Taps delete, confirms, and waits until the list shows only the given file again. */
    private static void deleteAndReload(HistoryVideosActivity activity, String only) throws Exception {
        activity.findViewById(R.id.tv_delete).performClick();
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        Waits.until("reloaded", () -> {
            // The activity's private "files" list groups files by day; the wait ends when exactly
            // one day holds exactly one file with the given path.
            List<List<PictureStatus>> files = ReflectionHelpers.getField(activity, "files");
            return files.size() == 1 && files.get(0).size() == 1 && files.get(0).get(0).getFile().equals(only);
        });
    }

    @Test
    public void recordedVideosListedDeletedAndPlayed() throws Exception {
        String first = save(LocalStorageDirectory.FileType.RECORD_VIDEO, "20261201", "080000.mp4");
        String second = save(LocalStorageDirectory.FileType.RECORD_VIDEO, "20261202", "090000.mp4");
        HistoryVideosActivity activity = Robolectric.buildActivity(HistoryVideosActivity.class).setup().get();
        Waits.until("videos", () -> ((RecyclerView) activity.findViewById(R.id.history_videos_list)).getAdapter().getItemCount() == 2);
        RecyclerView days = list(activity, R.id.history_videos_list);
        // The newer day's title shows first, so row 1 holds the older video.
        assertEquals(Arrays.asList("20261202"), Screens.texts(days.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.date_title)));

        RecyclerView day = (RecyclerView) cell(days, 1, R.id.pictures_one_day);
        Waits.until("thumbnail", () -> {
            // The inner day list is laid out again on each poll, as its thumbnail and click
            // listener come later.
            Screens.layOut(day, 1080, 400);
            return day.findViewHolderForAdapterPosition(0) != null
                    && cell(day, 0, R.id.iv_history_pic).hasOnClickListeners();
        });
        cell(day, 0, R.id.iv_history_pic).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player is built from the captured intent, checking that it starts with it.
        Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();

        // Choose the older one in edit mode and delete it.
        shadowOf(activity).clickMenuItem(R.id.menu_item_delete);
        // Edit mode shows a check mark on each video; the tap waits until the mark and the click
        // listener are both in place.
        Waits.until("edit", () -> {
            RecyclerView d = (RecyclerView) cell(list(activity, R.id.history_videos_list), 1, R.id.pictures_one_day);
            Screens.layOut(d, 1080, 400);
            return d.findViewHolderForAdapterPosition(0) != null
                    && cell(d, 0, R.id.iv_checking).getVisibility() == View.VISIBLE
                    && cell(d, 0, R.id.iv_history_pic).hasOnClickListeners();
        });
        cell((RecyclerView) cell(list(activity, R.id.history_videos_list), 1, R.id.pictures_one_day), 0, R.id.iv_history_pic).performClick();
        activity.findViewById(R.id.tv_delete).performClick();
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        assertFalse(new File(first).exists());
        assertTrue(new File(second).exists());

        // All chosen are deleted; a video saved meanwhile stays through a delete with none chosen.
        Waits.until("reloaded", () -> count(activity, R.id.history_videos_list) == 1);
        // Saved after the last load, this video is not among those check all picks.
        String later = save(LocalStorageDirectory.FileType.RECORD_VIDEO, "20261204", "100000.mp4");
        activity.findViewById(R.id.tv_check_all).performClick();
        deleteAndReload(activity, later);
        assertFalse(new File(second).exists());
        shadowOf(activity).clickMenuItem(R.id.menu_item_delete);
        // Edit mode with nothing chosen: confirming deletes nothing, so the later video stays.
        deleteAndReload(activity, later);
        assertTrue(new File(later).exists());
    }

    @Test
    public void anEmptyAlbumAndADayOfOnlyOtherFilesShowNothing() throws Exception {
        // Only a text file sits in the video folder and no pictures exist, so both screens must
        // list no day.
        save(LocalStorageDirectory.FileType.RECORD_VIDEO, "20261203", "note.txt");
        HistoryVideosActivity videos = Robolectric.buildActivity(HistoryVideosActivity.class).setup().get();
        HistoryPictureActivity pictures = Robolectric.buildActivity(HistoryPictureActivity.class).setup().get();
        // Idling, sleeping and idling again lets background loading finish and post its results
        // before the counts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(videos, R.id.history_videos_list).getAdapter().getItemCount());
        assertEquals(0, list(pictures, R.id.history_picture_list).getAdapter().getItemCount());
    }

    @Test
    public void theMultiViewShowsAnAccountsBoundDevices() throws Exception {
        String other = Users.newDevice("222222");
        String mobile = Users.newAccount("abc123");
        Accounts.bind(mobile, mSN, true, "客厅");
        Accounts.bind(mobile, other, true, "卧室");
        // The entry screen is set up before login.
        Robolectric.buildActivity(FirstActivity.class).setup();
        Users.logIn(mobile, "abc123");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The list started GetDeviceService; running it from the captured intent fetches the
        // account's bound devices before the multi-view menu item is clicked.
        Robolectric.buildService(GetDeviceService.class, shadowOf(list).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).clickMenuItem(R.id.menu_item_multi_live_video);

        final MultiLiveVideoActivity activity = Robolectric.buildActivity(MultiLiveVideoActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertStreams(activity, mSN, other);
    }

    /** The first two slots show live streams of the given devices, in this order. */
    private static void assertStreams(final MultiLiveVideoActivity activity, String first, String second) throws Exception {
        // The second slot fills last; its media view keeping the screen on shows its stream
        // started.
        Waits.until("two streams", () -> ((ViewGroup) activity.findViewById(R.id.video_2)).getChildCount() > 0
                && Screens.find(activity.findViewById(R.id.video_2), GLMediaView.class).getKeepScreenOn());
        GLMediaView one = Screens.find(activity.findViewById(R.id.video_1), GLMediaView.class);
        GLMediaView two = Screens.find(activity.findViewById(R.id.video_2), GLMediaView.class);
        assertTrue(one.getKeepScreenOn());
        // The view's private mCid is compared with the serial after its first two characters, read
        // as a number: for a serial "xx42" it must be 42.
        assertEquals(Long.parseLong(first.substring(2)), (long) ReflectionHelpers.getField(one, "mCid"));
        assertEquals(Long.parseLong(second.substring(2)), (long) ReflectionHelpers.getField(two, "mCid"));
    }

    @Test
    public void theMultiViewOpensEachStoredDevicesStream() throws Exception {
        String other = Users.newDevice("222222");
        DeviceRepositoryImpl devices = new DeviceRepositoryImpl(ClientApp.getInstance());
        // The cloud gives no address for a wrong password, and the view goes on to the next device.
        devices.insert(new Device(Users.newDevice("333333"), "000000", "书房", 0, 1, null, null, null));
        devices.insert(new Device(mSN, "111111", "客厅", 0, 1, null, null, null));
        devices.insert(new Device(other, "222222", "卧室", 0, 1, null, null, null));
        // The video service must be logged in for the streams to start.
        LiveVideoViewerHelper.getInstance(ClientApp.getInstance()).login();

        MultiLiveVideoActivity activity = Robolectric.buildActivity(MultiLiveVideoActivity.class).setup().get();
        assertStreams(activity, mSN, other);
        GLMediaView first = Screens.find(activity.findViewById(R.id.video_1), GLMediaView.class);

        // A long press records a clip; a second one while it records is refused.
        View slot = activity.findViewById(R.id.video_1).findViewById(R.id.livevideo_container);
        // The first long press starts a clip on the first stream.
        slot.performLongClick();
        assertTrue(first.isRecordingVideo());
        // A second long press while recording leaves the recording running.
        slot.performLongClick();
        assertTrue(first.isRecordingVideo());
    }
}
