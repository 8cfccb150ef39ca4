/*
 * Shows and controls the WiFi state of the device whose serial number ClientApp currently holds.
 * Each user action builds a Command with that serial and an opcode byte and hands it to
 * ClientApp.sendCommand. Results arrive later as Command events on onCommand. onStart requests the
 * network list and on/off state, and the reply fills mAvaliableWifi and the list view. Taps on
 * rows, the switch image or the clean-up text send further commands, and the add menu hands the
 * known SSIDs to WifiSettingAddActivity.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.WifiInfo;
import cn.daltetro.sce.presentation.ui.adapters.WifiListAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiSettingActivity extends BaseActivity implements View.OnClickListener {


    private TextView mWifiStatus;
    private ImageView mWifiSwitcher;
    /**
     * Tracks whether WiFi is shown as on. It decides which loading text the switch shows, how a
     * -93 reply toggles it, and whether the add menu opens when no list is held.
     */
    private boolean isChecked;
    private TextView mCleanUp;
    private ListView mAvaliableWifiList;

    /**
     * Holds the last list decoded from a -78 reply, deduplicated by SSID. List view positions are
     * one higher than indexes here. It is null after a reply with no list.
     */
    private WifiInfo[] mAvaliableWifi;


    private WifiListAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_wifi_setting);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.setting_acti_wifi);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mWifiStatus = (TextView) findViewById(R.id.wifi_status);
        mWifiSwitcher = (ImageView) findViewById(R.id.wifi_switcher);
        mAvaliableWifiList = (ListView) findViewById(R.id.avaliable_wifi_list);
        mCleanUp = (TextView) findViewById(R.id.tv_clean_up);
        mCleanUp.setOnClickListener(this);
        // The header stub takes position 0, which is why the item listener subtracts one: tapping
        // position 3 addresses mAvaliableWifi[2].
        mAvaliableWifiList.addHeaderView(new ViewStub(this));
        mAvaliableWifiList.addFooterView(new ViewStub(this));
        mAvaliableWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // status 0: already connected
                if (mAvaliableWifi[position - 1].getStatus() == 0) {
                    return;
                }
                // Statuses are rewritten locally before the request is sent, so the tapped row
                // shows as current when the list is redrawn on the 49/-76 event.
                showLoadingDialog(R.string.wifi_set_acti_switching_wifi, R.string.common_time_out, 20);
                updateWifiInfo(position - 1);
                switchWifi(mAvaliableWifi[position - 1].getNetworkId());
            }
        });

        mWifiSwitcher.setOnClickListener(this);
        // The screen is registered here and unregistered only in onDestroy, so it keeps receiving
        // Command events while WifiSettingAddActivity is on top of it.
        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        showLoadingDialog(R.string.wifi_set_acti_loading_avaliable_wifi,
                R.string.common_time_out, 20);
        // This runs on each onStart, so coming back from the add screen fetches the list and state
        // again.
        getAvaliableWifi();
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

    private void getAvaliableWifi() {
        // The second constructor value matches the number of addArgument calls that follow: two
        // here (serial and opcode) and three in switchWifi.
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-78});
        ClientApp.getInstance().sendCommand(command);
    }

    private void cleanUpWifi() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-74});
        ClientApp.getInstance().sendCommand(command);
    }

    private void switchWifi(int networkID) {
        Command command = new Command((short) 49, 3);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-84});
        // The network id travels as its decimal text; for example, id 7 is sent as the bytes of
        // "7".
        command.addArgument(String.valueOf(networkID).getBytes());
        ClientApp.getInstance().sendCommand(command);
    }

    private void turnWifi() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-93});
        ClientApp.getInstance().sendCommand(command);
    }

    /**
     * Keeps isChecked, the switch image, the status text and the list visibility in step. The list
     * is hidden while WiFi is off.
     */
    private void updateWifiStatus(boolean isOn) {
        if (isOn) {
            isChecked = true;
            mWifiSwitcher.setImageResource(R.drawable.check_on);
            mWifiStatus.setText(R.string.wifi_set_acti_on);
            mAvaliableWifiList.setVisibility(View.VISIBLE);
        } else {
            mWifiStatus.setText(R.string.wifi_set_acti_off);
            isChecked = false;
            mWifiSwitcher.setImageResource(R.drawable.check_off);
            mAvaliableWifiList.setVisibility(View.GONE);
        }
    }

    /**
     * Marks every entry with status 2 and then the chosen one with 0, so exactly one entry is
     * current. currentPos must be an array index, not a list view position.
     */
    private void updateWifiInfo(int currentPos) {
        for (int i = 0; i < mAvaliableWifi.length; i++) {
            mAvaliableWifi[i].setStatus(2);
        }
        mAvaliableWifi[currentPos].setStatus(0);
    }

    private void updateWifiList() {
        // Replaces mAvaliableWifi with the deduplicated copy before wrapping it, so row positions
        // and array indexes stay aligned.
        mAvaliableWifi = removeRepeat(mAvaliableWifi);//去重重复的数据
        adapter = new WifiListAdapter(this, Arrays.asList(mAvaliableWifi));
        mAvaliableWifiList.setAdapter(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        switch (command.getCmd()) {
            case 51:
                byte terminalID = command.getArgument(1)[0];
                switch (terminalID) {
                    case -93:
                        String content = new String(command.getArgument(2));
                        // "0" means the switch request succeeded, so the shown state flips. "1"
                        // leaves WiFi shown as on with a toast that there is no SIM card. Any
                        // other text leaves it off with a toast that the hotspot is in use.
                        if (content.equals("0")) {
                            hideProgress();
                            if (isChecked == false) {
                                isChecked = true;
                            } else {
                                isChecked = false;
                            }
                            updateWifiStatus(isChecked);
                        } else if (content.equals("1")) {
                            isChecked = true;
                            mWifiSwitcher.setImageResource(R.drawable.check_on);
                            hideProgress();
                            showToastMsg("当前没有SIM卡，不可关闭WIFI");
                        } else {
                            isChecked = false;
                            mWifiSwitcher.setImageResource(R.drawable.check_off);
                            hideProgress();
                            showToastMsg("正在使用热点，不能打开WIFI");
                        }

                        break;
                    case -78:
                        hideProgress();
                        String wifiList = new String(command.getArgument(2));
                        String wifiStatus = new String(command.getArgument(3));
                        // Argument 3 is "1" when WiFi is on; any other text is treated as off.
                        boolean isOn = wifiStatus.equals("1");
                        updateWifiStatus(isOn);
                        // Replies of five characters or fewer are treated as having no list.
                        // Longer text is parsed by Gson as a JSON array of WifiInfo.
                        if (wifiList.length() > 5) {
                            mAvaliableWifi = new Gson().fromJson(wifiList, WifiInfo[].class);
                            updateWifiList();
                        } else {
                            // A null list makes the add menu check isChecked instead of passing
                            // existing SSIDs, and the list shown is emptied as well.
                            mAvaliableWifi = null;
                            adapter = new WifiListAdapter(this, new ArrayList<WifiInfo>());
                            mAvaliableWifiList.setAdapter(adapter);
                        }
                        break;
                    case -74:
                        // This is the reply to cleanUpWifi. The list view was already emptied when
                        // the request was sent, and this empties it again.
                        Log.e("删除", "wifi");
                        dismissDialog();
                        showToastMsg(R.string.delete_device_suc);
                        ArrayList<WifiInfo> arrayList = new ArrayList<>();
                        adapter = new WifiListAdapter(this, arrayList);
                        mAvaliableWifiList.setAdapter(adapter);
                        break;
                }
                break;
            case 49:
                // Opcode -76 under command 49 is the only signal that a switch finished. The list
                // is redrawn with the statuses set by updateWifiInfo at tap time, and WiFi is
                // shown as on.
                if (command.getArgument(1)[0] == -76) {
                    hideProgress();
                    updateWifiList();
                    isChecked = true;
                    mWifiSwitcher.setImageResource(R.drawable.check_on);
                    showToastMsg(R.string.wifi_set_acti_switch_wifi_sucess);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_wifi_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_wifi) {
            // Known SSIDs are passed so the add screen leaves them out of its scanned list. With
            // no list held, the screen opens only when WiFi is shown as on, and then gets null.
            if (mAvaliableWifi != null) {
                String[] existWifi = new String[mAvaliableWifi.length];
                for (int i = 0; i < mAvaliableWifi.length; i++) {
                    existWifi[i] = mAvaliableWifi[i].getSSID();
                }
                startActivity(WifiSettingAddActivity.newIntent(this, existWifi));
            } else {
                if (isChecked) {
                    startActivity(WifiSettingAddActivity.newIntent(this, null));

                } else {
                    showToastMsg(R.string.wifi_set_acti_open_wifi_first);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_switcher:
                // The dialog text reflects the state before the switch; isChecked itself changes
                // only when the -93 reply arrives.
                if (isChecked) {
                    showLoadingDialog(R.string.wifi_set_acti_closing_wifi, R.string.common_time_out, 10);
                } else {
                    showLoadingDialog(R.string.wifi_set_acti_opening_wifi, R.string.common_time_out, 10);
                }
                turnWifi();
                break;
            case R.id.tv_clean_up://清除列表
                showConfirmAndCancelDialog(R.string.common_confirm_dialog_title, R.string.delete_wifi, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list view is emptied at once, before the -74 reply confirms the
                        // clean-up.
                        dismissDialog();
                        cleanUpWifi();
                        ArrayList<WifiInfo> arrayList = new ArrayList<>();
                        adapter = new WifiListAdapter(WifiSettingActivity.this, arrayList);
                        mAvaliableWifiList.setAdapter(adapter);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Keeps the first entry for each SSID and drops later ones, preserving order: SSIDs A, B, A, C
     * give A, B, C.
     */
    private WifiInfo[] removeRepeat(WifiInfo[] array) {
        List<WifiInfo> list = new ArrayList<WifiInfo>();
        for (int i = 0; i < array.length; i++) {
            list.add(array[i]);
        }
        for (int i = 0; i < list.size() - 1; i++) { // 外循环是循环的次数
            // Walking j downwards means a removal only shifts entries already checked, so no
            // element is skipped.
            for (int j = list.size() - 1; j > i; j--) { // 内循环是 外循环一次比较的次数
                if (list.get(j).getSSID().equals(list.get(i).getSSID())) {
                    list.remove(j);
                }
            }
        }
        WifiInfo[] strArray = new WifiInfo[list.size()];
        for (int i = 0; i < list.size(); i++) {
            strArray[i] = list.get(i);
        }
        return strArray;
    }
}
