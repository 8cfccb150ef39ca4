/*
 * Shows one day's activity records for the current device in a grid. Tapping a cell opens a popup
 * listing the records whose hour equals the cell position. requestActivities sends a Command 49
 * with sub-code 0xC7, the day as YYYYMMDD and "000000". It also starts a 10-second timer that
 * resends the request if no reply has arrived, up to three requests in all. The reply comes back
 * through EventBus as a Command 51 whose sub-code byte is -57, the same byte value as 0xC7, and
 * replaces the grid's records. A calendar in the options menu picks another day, and only today or
 * earlier days are accepted.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.daltetro.common.socket.Command;
import cn.daltetro.common.utils.DateAndTime;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.common.utils.SimpleCountDownTimer;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.ActivityRecord;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.adapters.RecordAdapter;
import cn.daltetro.sce.presentation.ui.adapters.RecordPopupAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ActivityRecordsView;
import cn.daltetro.sce.presentation.ui.customviews.CalendarDialogBuilder;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityRecordsActivity extends BaseActivity implements CalendarDialogBuilder.OnDateSetListener,
        ActivityRecordsView.DrawDataListener {

    private ToolBar toolbar;
    /**
     * Records of the requested day, shared by the grid adapter and the popup. Every new request
     * clears it.
     */
    private List<ActivityRecord> mRecords = new ArrayList<>();
    private String requestDate;
    private RecordAdapter mAdapter;
    private int mToday;
    private String mDayTime;
    private String mTitleTime;
    private CountDownTimer mCountDownTimer;
    /**
     * Assigned by requestActivities. onCommand acts only once it holds "ActivityRecordsActivity".
     */
    private String TAG;
    /**
     * Reset by every request and set when the reply arrives. The retry timer checks it.
     */
    private boolean isGetRecord; // 标志是否收到设备的指令返回
    /**
     * Counts requests since the last reply: each request adds 1 and a reply resets it to 0.
     * Retries stop once it reaches 3, so the first request plus two retries are sent.
     */
    private int mGetRecord;// 标志获取活动记录的次数

    private PopupWindow mPop;
    private View mView;
    private GridView mGvRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_records);
        toolbar = (ToolBar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes an open popup first and leaves the screen only when no
                // popup is showing.
                if (mPop != null && mPop.isShowing())
                    mPop.dismiss();
                else
                    onBackPressed();
            }
        });
        mGvRecords = (GridView) findViewById(R.id.gv_records);
        mAdapter = new RecordAdapter(this);
        mGvRecords.setAdapter(mAdapter);
        initPopupWindow();
        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);

        mGvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setPopDate(position);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mDayTime = DateAndTime.getTimeInFormat(DateAndTime.Format.YYYYMMDD);
        mTitleTime = DateAndTime.getTimeInFormat(DateAndTime.Format.YYMMDD_SPLASH);
        // YYYYMMDD digits as an int. Zero-padded dates of that form grow with the date, so
        // onDateSet can compare days numerically.
        mToday = Integer.parseInt(mDayTime);
        // The title is the panel label at INDEX_ACTIVITIES_RECORDS followed by the displayed date.
        toolbar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_ACTIVITIES_RECORDS] + mTitleTime);
        requestActivities(mDayTime, false);
    }

    private void requestActivities(String time, boolean isGetRecord) {
        TAG = "ActivityRecordsActivity";
        this.isGetRecord = isGetRecord;
        mGetRecord++;
        requestDate = time;
        // The grid is emptied before sending, so it never shows another day's records while
        // waiting.
        mRecords.clear();
        mAdapter.update(mRecords);
        // The loading dialog is closed by hideProgress in onCommand, when the reply arrives.
        showLoadingDialog(R.string.activities_acti_loading, R.string.activities_acti_loading_timeout, 30);
        Command cmd = new Command((short) 49, 4);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{(byte) 0xC7});
        cmd.addArgument(time.getBytes());
        cmd.addArgument("000000".getBytes());
        ClientApp.getInstance().sendCommand(cmd);
        // Every request arms a retry timer, so each retry starts the next timer in turn until a
        // reply comes or the count reaches 3.
        startTimer(10, true);
    }

    private void startTimer(int seconds, final boolean isGetRecord) {
        mCountDownTimer = new SimpleCountDownTimer(seconds) {
            @Override
            public void onFinish() {
                if (mCountDownTimer != null)
                    mCountDownTimer.cancel();
                // 未收到返回时重试请求，最多三次
                if (isGetRecord && !ActivityRecordsActivity.this.isGetRecord && mGetRecord < 3) {
                    dismissDialog();
                    // The retry always requests mDayTime, the day currently selected.
                    requestActivities(mDayTime, false);
                }
            }
        };
        mCountDownTimer.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command cmd) {
        if (!TAG.equals("ActivityRecordsActivity"))
            return;

        switch (cmd.getCmd()) {
            case 51:
                // Same byte value as 0xC7 sent by requestActivities. Replies with other sub-codes
                // are ignored.
                if (cmd.getArgument(1)[0] == -57) {
                    mGetRecord = 0;
                    isGetRecord = true;
                    if (mCountDownTimer != null)
                        mCountDownTimer.cancel();
                    // Nulled so that onDestroy and onKeyDown have no finished timer to cancel.
                    mCountDownTimer = null;
                    hideProgress();
                    final String json = new String(cmd.getArgument(2));
                    // The literal text "null" in argument 2 means the day has no records, and the
                    // grid is left empty.
                    if (!json.equals("null")) {
                        final ActivityRecord[] records = new Gson().fromJson(json, ActivityRecord[].class);
                        mRecords.clear();
                        Collections.addAll(mRecords, records);
                        mAdapter.update(mRecords);
                        showToastMsg("查询到" + records.length + "条记录！");
                    } else {
                        showToastMsg("没有查询到活动记录！");
                    }
                }
                break;
        }
    }

    /**
     * Writes the raw reply text to a file whose path comes from the SN, the ACTIVITIES type and
     * requestDate. Any exception is printed and dropped.
     */
    private void saveActivities(String result) {
        try {
            String path = LocalStorageDirectory.getFileLocalPath(
                    ClientApp.getInstance().getCurrentSN(),
                    LocalStorageDirectory.FileType.ACTIVITIES,
                    null,
                    requestDate);
            FileWriter writer = new FileWriter(path);
            writer.write(result);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a stored file exists for that device and day.
     */
    private boolean existLocalActivities(String time) {
        String path = LocalStorageDirectory.getFileLocalPath(
                ClientApp.getInstance().getCurrentSN(),
                LocalStorageDirectory.FileType.ACTIVITIES,
                null,
                time);
        return new File(path).exists();
    }

    /**
     * Reads the stored file line by line, joining the lines with the line separator. The records
     * are appended to mRecords rather than replacing it.
     */
    private void loadLocalActivities(String time) {
        try {
            String path = LocalStorageDirectory.getFileLocalPath(
                    ClientApp.getInstance().getCurrentSN(),
                    LocalStorageDirectory.FileType.ACTIVITIES,
                    null,
                    time);
            BufferedReader reader = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();
            String line;
            String newLine = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append(newLine);
            }
            // Removes the final character, which is the separator appended after the last line. On
            // an empty file this throws, the catch handles it, and mRecords is left unchanged.
            sb.deleteCharAt(sb.length() - 1);
            reader.close();
            String json = sb.toString();
            if (!json.startsWith("null")) {
                final ActivityRecord[] records = new Gson().fromJson(json, ActivityRecord[].class);
                Collections.addAll(mRecords, records);
            } else
                showToastMsg("貌似这天没有活动记录！");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化popupWindow数据
     */
    public void initPopupWindow() {
        mView = getLayoutInflater().inflate(R.layout.popup_recorde, null);
        mPop = new PopupWindow(mView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Without outside touch enabled, ACTION_OUTSIDE would not reach the interceptor, so a tap
        // outside would not dismiss the popup.
        mPop.setOutsideTouchable(true);
        mPop.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a non-focusable popup is dismissed on an outside touch.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE && !mPop.isFocusable()) {
                    mPop.dismiss();
                    return true;
                }
                return false;
            }
        });
        mView.findViewById(R.id.tv_pop_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPop.dismiss();
            }
        });
    }

    /**
     * 根据条目显示pop，设置日期时间
     */
    public void setPopDate(int position) {
        ListView listView = (ListView) mView.findViewById(R.id.lvPopwindow_direct);
        List<String> strings = new ArrayList<>();
        if (mRecords != null) {
            for (int i = 0; i < mRecords.size(); i++) {
                ActivityRecord record = mRecords.get(i);
                // The grid position is matched to the hour before the first colon of each record's
                // time. For example, a record at "09:15" has hour 9 and appears when cell 9 is
                // tapped.
                if (position == Integer.parseInt(record.getTime().split(":")[0])) {
                    if (record.getDescription() != null)
                        strings.add(record.getTime() + " " + record.getTriggerName() + " " + record.getDescription());
                    else
                        strings.add(record.getTime() + " " + record.getTriggerName());
                }
            }
        }
        // When no record falls in that hour, the popup is closed instead of being shown empty.
        if (strings.size() > 0) {
            listView.setAdapter(new RecordPopupAdapter(this, strings));
            mPop.showAtLocation((View) findViewById(R.id.gv_records), Gravity.CENTER, 0, 0);
        } else
            mPop.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_activities, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_pop_calendar) {
            new CalendarDialogBuilder(this, this).showCalendar();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The retry timer ends with the screen, however it was left.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        // A year of 0 or -1 falls back to today.
        // The title and the retried day change only with the day that is requested.
        if (year == 0 || year == -1) {
            mDayTime = "" + mToday;
            mTitleTime = DateAndTime.getTimeInFormat(DateAndTime.Format.YYMMDD_SPLASH);
            requestActivities(mDayTime, false);
        } else {
            // The month from the calendar counts from 0, so 1 is added. For example, month 0 and
            // day 5 become "01" and "05".
            String dayTime = String.format(Locale.CHINA, "%04d%02d%02d", year, month + 1, day);
            // Because both values are zero-padded YYYYMMDD numbers, a larger value means a later
            // day. A future day is refused and nothing is requested.
            if (Integer.parseInt(dayTime) <= mToday) {
                mDayTime = dayTime;
                mTitleTime = String.format(Locale.CHINA, "%04d/%02d/%02d", year, month + 1, day);
                requestActivities(mDayTime, false);
            } else {
                showToastMsg("请选择今天或过去的日期");
            }
        }
        // The title is set on every path, so it still shows the previously selected day when a
        // future day is refused.
        toolbar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_ACTIVITIES_RECORDS] + mTitleTime);
    }

    @Override
    public void onDrawFinish(int remainder) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key cancels any retry timer, then closes the popup if it is open or else
        // finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCountDownTimer != null)
                mCountDownTimer.cancel();
            if (mPop != null && mPop.isShowing())
                mPop.dismiss();
            else
                finish();
        }
        // Returns true for every key, so this screen consumes all key-down events, not only back.
        return true;
    }
}
