/*
 * Lists the current host's alarms from AlarmMsgRepositoryImpl, reloading them on every resume.
 * While the screen is visible, a receiver prepends alarms that arrive by broadcast. Tapping a row
 * marks an unread alarm as read, persists the change, and opens its file as video. mAlarms is
 * replaced on each resume, and the receiver and click handler always use the current list, so row
 * positions refer to that list.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.model.AlarmMsg;
import cn.daltetro.sce.presentation.ui.adapters.AlarmsAdapter;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.storage.AlarmMsgRepositoryImpl;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 报警记录：当前主机的报警，最新的在上；点击报警视频播放并标为已读。
 * 主界面存下新报警后发 newIntent 的广播，本界面可见时加到列表。
 */
public class AlarmRecordsActivity extends BaseActivity implements AlarmsAdapter.ItemClickListener {
    /**
     * Custom action shared by newIntent and the receiver's filter; the two must match for
     * broadcasts to arrive.
     */
    private static final String ACTION_ALARM = "cn.daltetro.sce.action.ALARM";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_TIME = "time";

    private List<AlarmMsg> mAlarms = new ArrayList<>();
    private AlarmsAdapter mAdapter;
    private AlarmMsgRepositoryImpl mRepository;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Built from extras only; it is not saved here, because the sender stores the alarm
            // before broadcasting.
            AlarmMsg alarm = new AlarmMsg();
            alarm.setDate(intent.getStringExtra(EXTRA_TIME));
            alarm.setLocalPath(intent.getStringExtra(EXTRA_PATH));
            alarm.setState(AlarmMsg.State.NOT_READ);
            // Tagged with the host currently selected, so the new row belongs to the list being
            // shown.
            alarm.setSender(ClientApp.getInstance().getCurrentSN());
            // Inserted at index 0 to keep the newest alarm on top.
            mAlarms.add(0, alarm);
            // Goes through the same two adapter calls as onResume, so both paths prepare the list
            // alike.
            mAdapter.deleteRepeat(mAlarms);
            mAdapter.updata(mAlarms);
        }
    };

    /**
     * 主界面存下一条报警后发出的广播：报警视频的本地路径（或报警文字）和时间
     */
    public static Intent newIntent(String localPathOrText, String time) {
        // The caller sends this intent; the receiver reads the same two extra keys back.
        Intent intent = new Intent(ACTION_ALARM);
        intent.putExtra(EXTRA_PATH, localPathOrText);
        intent.putExtra(EXTRA_TIME, time);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_records);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_ALARM_RECORDS]);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mRepository = new AlarmMsgRepositoryImpl(this);
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_alarms);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty list; onResume supplies the loaded one through updata.
        mAdapter = new AlarmsAdapter(this, this, mAlarms);
        list.setAdapter(mAdapter);
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloaded on every resume, so alarms stored while the screen was paused appear even
        // though their broadcasts were missed.
        mAlarms = mRepository.getAlarms(ClientApp.getInstance().getCurrentSN());
        mAdapter.deleteRepeat(mAlarms);
        mAdapter.updata(mAlarms);
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in the foreground and the pair stays balanced.
        registerReceiver(mReceiver, new IntentFilter(ACTION_ALARM));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onItemClicked(int position) {
        // position must index the same list the adapter shows, which holds because both use
        // mAlarms in the same order.
        AlarmMsg alarm = mAlarms.get(position);
        // Only an unread alarm is written back, and only its row is refreshed; tapping a read
        // alarm just plays it.
        if (alarm.getState() == AlarmMsg.State.NOT_READ) {
            alarm.setState(AlarmMsg.State.READ);
            mRepository.update(alarm);
            mAdapter.notifyItemChanged(position);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + alarm.getLocalPath()), "video/*");
        startActivity(intent);
    }
}
