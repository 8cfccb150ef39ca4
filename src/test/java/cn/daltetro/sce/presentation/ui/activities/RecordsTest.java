/*
 * Exercises the temperature-record and activity-record screens under Robolectric against a stub
 * device. setUp registers and opens a device and formats today as yyyyMMdd, the same form as the
 * keys of the stub's temperature map. The temperature tests seed readings per day, open the screen
 * and pick days in a calendar dialog from the menu. They then check the tips line, the title and
 * the chart's map, which is read by reflection. The activity-record tests seed nothing; they rely
 * on the two records the stub answers with for today, then check grid cells, hour popups, refused
 * days and a timeout driven by the main looper's clock.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.daltetro.sce.Devices;
import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Year, zero-based Calendar month and day: month 2 is March, so the screen shows 2025年03月08日
     * and the matching temperature key is "20250308".
     */
    private static final int[] EARLIER_DAY = {2025, 2, 8};
    private String mSN;
    private DeviceServer.DeviceState mDevice;
    private String mToday;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        mSN = Users.newDevice("111111");
        mDevice = DeviceServer.device(mSN);
        Devices.open(mSN, "111111");
        // Key for today's readings; the titles below are built from its year, month and day
        // slices.
        mToday = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
    }

    /**
     * The "23.5" extra is what the screen shows as the current temperature, "23.5°".
     */
    private TemperatureRecordsActivity openTemperatures() {
        return Robolectric.buildActivity(TemperatureRecordsActivity.class,
                TemperatureRecordsActivity.newIntent(ClientApp.getInstance(), "23.5")).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The toolbar's first text is taken as the screen's title.
     */
    private static String title(android.app.Activity activity) {
        return Screens.texts(activity.findViewById(R.id.toolbar)).get(0);
    }

    /**
     * Same year, zero-based month and day shape as EARLIER_DAY, for pickDay; Calendar.add rolls
     * over month and year ends.
     */
    private static int[] tomorrow() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return new int[]{day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)};
    }

    @Test
    public void aDaysTemperatureChartAndAnEarlierDayPickedInTheCalendar() throws Exception {
        // As the tips line bears out, each reading is HHMM followed by tenths of a degree:
        // "1400280" is 14:00 at 28.0° and "2300190" is 23:00 at 19.0°.
        mDevice.temperatures.put(mToday, Arrays.asList("0800235", "0830245", "1400280", "2300190"));
        mDevice.temperatures.put("20250308", Arrays.asList("0600120", "0700155"));
        final TemperatureRecordsActivity activity = openTemperatures();
        Waits.until("chart", () -> text(activity, R.id.tv_temper_tips).length() > 0);
        // The tips name the highest and the lowest reading of the day, with their times.
        assertEquals("（今日14:00最高温28.0°，23:00最低温19.0°)", text(activity, R.id.tv_temper_tips));
        assertEquals(mToday.substring(0, 4) + "年" + mToday.substring(4, 6) + "月" + mToday.substring(6) + "日温度统计图",
                text(activity, R.id.tv_temper_title));
        assertEquals("23.5°", text(activity, R.id.tem_number));
        // The chart shows each hour's average.
        Map<Integer, Double> chart = ReflectionHelpers.getField(activity.findViewById(R.id.tem_chart), "mTimeToDegreeMap");
        // Hour 8 has two readings, 23.5° and 24.5°, which average to 24.0; hours 8, 14 and 23 give
        // three entries.
        assertEquals(24.0, chart.get(8), 0.001);
        assertEquals(3, chart.size());

        shadowOf(activity).clickMenuItem(R.id.menu_item_pop_calendar);
        Screens.pickDay(EARLIER_DAY, DialogInterface.BUTTON_POSITIVE);
        // The earlier day's readings give 07:00 at 15.5° as highest and 06:00 at 12.0° as lowest.
        Waits.until("earlier day", () -> text(activity, R.id.tv_temper_tips).contains("07:00最高温15.5°，06:00最低温12.0°"));
        assertEquals("2025年03月08日温度统计图", text(activity, R.id.tv_temper_title));
    }

    @Test
    public void temperaturesOfADayWithNothingOfTheFutureAndOfCancel() throws Exception {
        final TemperatureRecordsActivity activity = openTemperatures();
        Waits.until("chart", () -> text(activity, R.id.tv_temper_tips).length() > 0);
        String todays = text(activity, R.id.tv_temper_title);

        // A future day is not asked for, and Cancel keeps the day shown.
        shadowOf(activity).clickMenuItem(R.id.menu_item_pop_calendar);
        // Confirming tomorrow sends no request, and the Cancel that follows leaves today's title
        // in place.
        Screens.pickDay(tomorrow(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.menu_item_pop_calendar);
        Screens.pickDay(EARLIER_DAY, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(todays, text(activity, R.id.tv_temper_title));

        // A day without readings empties the chart.
        shadowOf(activity).clickMenuItem(R.id.menu_item_pop_calendar);
        Screens.pickDay(EARLIER_DAY, DialogInterface.BUTTON_POSITIVE);
        // Each test gets a new device, so the earlier day has no readings here and the no-data
        // toast shows.
        Waits.until("no data", () -> Screens.toasted("没有数据"));
        Map<Integer, Double> chart = ReflectionHelpers.getField(activity.findViewById(R.id.tem_chart), "mTimeToDegreeMap");
        assertTrue(chart.isEmpty());

        // Confirming without a tap goes back to today.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_item_pop_calendar);
        // A null day confirms the dialog without tapping any date.
        Screens.pickDay(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(todays, text(activity, R.id.tv_temper_title));
        // The wait ends once the chart holds a different map object, which shows that today's
        // readings were loaded again.
        Waits.until("today", () -> chart != ReflectionHelpers.getField(activity.findViewById(R.id.tem_chart), "mTimeToDegreeMap"));
        assertFalse(Screens.toasted("没有数据"));
    }

    /**
     * Returns the list inside the open popup, or null when no popup is showing, as the empty-hour
     * check relies on.
     */
    private static ListView popup(android.app.Activity activity) {
        return (ListView) Screens.inPopup(activity, R.id.lvPopwindow_direct);
    }

    @Test
    public void aDaysActivityRecordsByHour() throws Exception {
        final ActivityRecordsActivity activity = Robolectric.buildActivity(ActivityRecordsActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gv_records);
        Waits.until("records", () -> Screens.toasted("查询到2条记录！"));
        // Grid positions equal hours, so cell 7 is 07:00 and carries the count of both records.
        assertEquals(Arrays.asList("07:00", "2次"), Screens.texts(grid.getAdapter().getView(7, null, grid)));
        assertEquals(Arrays.asList("08:00", "0次"), Screens.texts(grid.getAdapter().getView(8, null, grid)));

        grid.performItemClick(null, 7, 7);
        ListView hour = popup(activity);
        assertNotNull(hour);
        // Each popup entry is the record's time followed by its sensor text.
        assertEquals("07:10:05 门磁 大门", hour.getAdapter().getItem(0));
        assertEquals("07:42:30 人体感应", hour.getAdapter().getItem(1));
        // An hour without records shows no list.
        grid.performItemClick(null, 8, 8);
        assertNull(popup(activity));
    }

    @Test
    public void activityRecordsOfTheFutureOfANoRecordDayAndWithoutAnAnswer() throws Exception {
        final ActivityRecordsActivity activity = Robolectric.buildActivity(ActivityRecordsActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gv_records);
        Waits.until("records", () -> Screens.toasted("查询到2条记录！"));
        String todays = title(activity);

        // A future day is refused and the title stays.
        shadowOf(activity).clickMenuItem(R.id.menu_item_pop_calendar);
        Screens.pickDay(tomorrow(), DialogInterface.BUTTON_POSITIVE);
        // The future day is refused with a toast and no request, so the title keeps today's date.
        assertEquals("请选择今天或过去的日期", Screens.toast());
        assertEquals(todays, title(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_item_pop_calendar);
        Screens.pickDay(EARLIER_DAY, DialogInterface.BUTTON_POSITIVE);
        Waits.until("none", () -> Screens.toasted("没有查询到活动记录！"));
        // The title ends with the chosen day as yyyy/MM/dd, and the 07:00 cell then counts zero.
        assertTrue(title(activity).endsWith("2025/03/08"));
        assertEquals(Arrays.asList("07:00", "0次"), Screens.texts(grid.getAdapter().getView(7, null, grid)));

        // Unanswered, the request is sent three times before the loading gives up.
        ClientApp.closeServer();
        shadowOf(activity).clickMenuItem(R.id.menu_item_pop_calendar);
        // Cancel still reloads today, as the title shows, and that request goes to the closed
        // server.
        Screens.pickDay(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(title(activity).endsWith(
                mToday.substring(0, 4) + "/" + mToday.substring(4, 6) + "/" + mToday.substring(6)));
        // idleFor advances the looper's clock without real waiting: the timeout toast is absent at
        // 45 seconds and present by 51.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertFalse(Screens.toasted("获取活动记录超时，请重试"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(Screens.toasted("获取活动记录超时，请重试"));
    }
}
