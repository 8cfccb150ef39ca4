/*
 * Binds a list of Device models to swipeable RecyclerView rows, each made of a background layout
 * placed behind a top layout and wrapped by RecyclerViewDragHolder. updateDevices replaces the
 * backing list, keeping only online devices when ClientApp's showOnlyOnline flag is set, and
 * controlView toggles every row's "more" panel; both call notifyDataSetChanged, so
 * onBindViewHolder runs again for the visible rows. Binding takes status from one of two sources:
 * with a session id it reads live fields on Device, and without one it decodes cached status bytes
 * from ClientApp or falls back to an error panel driven by a login status code. Row taps, deletes
 * and edits are passed to the presenter's View, while the share button and long presses open
 * ShareDeviceActivity for master devices only.
 */
package cn.daltetro.sce.presentation.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.model.DeviceStatus;
import cn.daltetro.sce.presentation.presenters.DeviceListPresenter;
import cn.daltetro.sce.presentation.ui.activities.ShareDeviceActivity;

import com.bumptech.glide.Glide;
import com.mic.etoast2.EToast2;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor must supply mContext before RecyclerView asks for holders, because
 * onCreateViewHolder inflates from mContext rather than from the parent ViewGroup.
 */
public class DevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by all rows: when true, onBindViewHolder makes each row's mMore panel visible, and
     * when false it sets it to GONE. It is changed only through controlView.
     */
    private boolean isOpen;

    /**
     * Starts as an empty list, so getItemCount returns 0 until the first updateDevices. After an
     * unfiltered update this field refers to the caller's own list object.
     */
    private List<Device> mDeviceList = new ArrayList<>();
    private DeviceListPresenter.View mView;
    private Context mContext;
    /**
     * Reassigned on every bind, so it always refers to the holder of the most recently bound row.
     */
    DeviceViewHolder deviceViewHolder;
    private boolean isRefresh;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both views are inflated with a null root. The layout parameters from the XML roots are
        // therefore not applied, which is why explicit LayoutParams are set on each view
        // afterwards.
        LayoutInflater inflater=LayoutInflater.from(mContext);
        View bgView = inflater.inflate(R.layout.activity_login_list_item_menu, null);
        // The background view wraps its width to its content and fills the height, so it only
        // takes as much width as its own children need behind the top view.
        bgView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View topView = inflater.inflate(R.layout.activity_login_list_item, null);
        topView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The holder is built around both views with a tracking-edge argument of 2. RecyclerView
        // receives the result of getDragViewHolder(), not the DeviceViewHolder itself, so
        // onBindViewHolder must unwrap it again with RecyclerViewDragHolder.getHolder.
        DeviceViewHolder viewHolder = new DeviceViewHolder(mContext, bgView, topView, 2);
        return viewHolder.getDragViewHolder();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Unwraps the drag holder to reach DeviceViewHolder's widget fields. The adapter-level
        // field is overwritten on each bind.
        deviceViewHolder = (DeviceViewHolder) RecyclerViewDragHolder.getHolder(holder);
        // Chooses the ownership label. isMaster == 1 gives the private label even when a mobile
        // number is present. Otherwise a non-null mobile gives the shared label, and with neither
        // the row shows the public label.
        if(mDeviceList.get(position).getIsMaster() == 1){
            deviceViewHolder.mMaster.setText("私有");
        } else if(mDeviceList.get(position).getMobile() != null) {
            deviceViewHolder.mMaster.setText("分享");
        } else {
            deviceViewHolder.mMaster.setText("公有");
        }
        // Both branches set the visibility explicitly, so a recycled row never keeps the "more"
        // state of the device it showed before.
        if (isOpen) {
            deviceViewHolder.mMore.setVisibility(View.VISIBLE);
        } else {
            deviceViewHolder.mMore.setVisibility(View.GONE);
        }
        String mDeviceNameString;
        String sn = mDeviceList.get(position).getSn();
        String name = mDeviceList.get(position).getName();
        // Example: serial "A1" with name "Door" is shown as "A1(Door)", while a null or empty name
        // shows just "A1".
        if(name == null || name.equals("")){
            mDeviceNameString = sn;
        } else {
            mDeviceNameString = sn + "(" + name + ")";
        }
        deviceViewHolder.mDeviceName.setText(mDeviceNameString);
        // Looks up a cached icon file path by serial and, when it is null, falls back to the
        // bundled default drawable. Glide is given the application context, so the load follows
        // the application's lifecycle rather than an Activity's.
        String icon_file_path = ClientApp.getInstance().getDeviceIcon(mDeviceList.get(position).getSn());
        if(icon_file_path == null) {
            Glide.with(ClientApp.getInstance().getApplicationContext()).load(R.drawable.login_list_item_icon).crossFade().into( deviceViewHolder.mDeviceIcon);
        } else {
            Glide.with(ClientApp.getInstance().getApplicationContext()).load(icon_file_path).crossFade().into(deviceViewHolder.mDeviceIcon);
        }
        // A non-null session id selects the live path, which reads status fields directly from
        // Device. Without a session, the row is drawn from cached status bytes or from a stored
        // login status code held by ClientApp.
        if (ClientApp.getInstance().getSessionId() != null) {
            //已登录
            if (mDeviceList.get(position).isOnline()) {
                //在线

                if (!mDeviceList.get(position).isOld()) {
                    //设备可以正常工作
                    deviceViewHolder.mStatusBar.setVisibility(View.VISIBLE);
                    // On the live path, a device that is online and not isOld() shows the status
                    // bar. An online device with isOld() true, and any offline device, get the
                    // error panel instead. Each branch sets both views so that only one of them is
                    // ever visible.
                    deviceViewHolder.mDeviceStatus.setVisibility(View.GONE);
                    // State codes 1, 0 and 3 each have their own icon and label. Any other value,
                    // for example 2 or -1, falls through to the alarm icon and the alarm label.
                    if (mDeviceList.get(position).getState() == 1) {//布防状态
                        deviceViewHolder.mProtectImage.setBackgroundResource(R.drawable.operation_acti_status_guardon);
                        deviceViewHolder.mProtectText.setText("报警布防");
                    } else if (mDeviceList.get(position).getState() == 0) {//撤防状态
                        deviceViewHolder.mProtectImage.setBackgroundResource(R.drawable.operation_acti_status_guardoff);
                        deviceViewHolder.mProtectText.setText("已撤防");
                    } else if (mDeviceList.get(position).getState() == 3) {//在家布防
                        deviceViewHolder.mProtectImage.setBackgroundResource(R.drawable.at_home);
                        deviceViewHolder.mProtectText.setText("在家布防");
                    } else {
                        deviceViewHolder.mProtectImage.setBackgroundResource(R.drawable.operation_acti_status_alarm);
                        deviceViewHolder.mProtectText.setText("报警中");
                    }
                    // Signal buckets use inclusive upper bounds: 30 gives the _30 icon, 31 gives
                    // _60, 90 gives _90, and 91 or more gives the full icon. Network 0 selects the
                    // mobile icon set and the mobile label, and any other value selects the Wi-Fi
                    // set.
                    int signal = mDeviceList.get(position).getSignal();
                    if (mDeviceList.get(position).getNetwork() == 0) {
                        if (signal <= 30) {
                            deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_30);
                        } else if (signal <= 60) {
                            deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_60);
                        } else if (signal <= 90) {
                            deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_90);
                        } else {
                            deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_full);
                        }
                        deviceViewHolder.mWifiText.setText("移动在线");
                    } else {
                        if (signal <= 30) {
                            deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_wifi_30);
                        } else if (signal <= 60) {
                            deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_wifi_60);
                        } else if (signal <= 90) {
                            deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_wifi_90);
                        } else {
                            deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_wifi_full);
                        }
                        deviceViewHolder.mWifiText.setText("WIFI在线");
                    }
                    int power = mDeviceList.get(position).getPower();
                    // Charging replaces the level icon, but the percentage text is still written
                    // below. Otherwise the levels are: up to 10 gives _0, 11–20 gives _10, 21–40
                    // gives _20, 41–60 gives _40, 61–85 gives _60, and above 85 gives full. For
                    // example, 50 shows the _40 icon with the text "50%".
                    if (mDeviceList.get(position).isCharging()) {
                        deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charge);
                    } else if (power <= 10) {
                        deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_0);
                    } else if (power <= 20 && power > 10) {
                        deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_10);
                    } else if (power <= 40 && power > 20) {
                        deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_20);
                    } else if (power <= 60 && power > 40) {
                        deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_40);
                    } else if (power <= 85 && power > 60) {
                        deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_60);
                    } else {
                        deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_full);
                    }
                    deviceViewHolder.mElectricityText.setText(power + "%");
                    // The activity and message counts come straight from Device, each followed by
                    // a count suffix.
                    deviceViewHolder.mRecordsNumber.setText(mDeviceList.get(position).getActivities() + "条");
                    deviceViewHolder.mMsgNumber.setText(mDeviceList.get(position).getMessages() + "条");
                } else {
                    //设备状态异常
                    deviceViewHolder.mStatusBar.setVisibility(View.GONE);
                    // Reached when the device is online but isOld() is true. It uses the offline
                    // icon with the poor-network text instead of the offline text.
                    deviceViewHolder.mDeviceStatus.setVisibility(View.VISIBLE);
                    deviceViewHolder.mErroStatus.setBackgroundResource(R.drawable.off_line);
                    deviceViewHolder.mErroStatusTxt.setText("网络不给力");
                }

            } else {
                //离线
                deviceViewHolder.mStatusBar.setVisibility(View.GONE);
                // An offline device on the live path shows the offline icon and the offline label.
                // None of the status-bar widgets are updated, because they are hidden.
                deviceViewHolder.mDeviceStatus.setVisibility(View.VISIBLE);
                deviceViewHolder.mErroStatus.setBackgroundResource(R.drawable.off_line);
                deviceViewHolder.mErroStatusTxt.setText("离线");
            }

        } else {
            //未登录


            byte[] login_result = ClientApp.getInstance().getDeviceStatus(mDeviceList.get(position).getSn());
            // Without a session, a non-null byte array from getDeviceStatus means a status was
            // stored for this serial. It is decoded with DeviceStatus.from and drives the same
            // widgets as the live path.
            if (login_result != null) {
                //登录成功过
                deviceViewHolder.mStatusBar.setVisibility(View.VISIBLE);
                deviceViewHolder.mDeviceStatus.setVisibility(View.GONE);
                DeviceStatus status = DeviceStatus.from(login_result);
                // GUARD_ON, GUARD_OFF and ATHOME map to the same icons and labels as live state
                // codes 1, 0 and 3. Any other GuardStatus shows the alarm icon.
                if (status.getGuardStatus() == DeviceStatus.GuardStatus.GUARD_ON) {//布防状态
                    //已布防
                    deviceViewHolder.mProtectImage.setBackgroundResource(R.drawable.operation_acti_status_guardon);
                    deviceViewHolder.mProtectText.setText("报警布防");
                } else if (status.getGuardStatus() == DeviceStatus.GuardStatus.GUARD_OFF) {//撤防状态
                    //未布防
                    deviceViewHolder.mProtectImage.setBackgroundResource(R.drawable.operation_acti_status_guardoff);
                    deviceViewHolder.mProtectText.setText("已撤防");
                } else if (status.getGuardStatus() == DeviceStatus.GuardStatus.ATHOME) {
                    //在家布防
                    deviceViewHolder.mProtectImage.setBackgroundResource(R.drawable.at_home);
                    deviceViewHolder.mProtectText.setText("在家布防");
                } else {
                    //报警中
                    deviceViewHolder.mProtectImage.setBackgroundResource(R.drawable.operation_acti_status_alarm);
                    deviceViewHolder.mProtectText.setText("报警中");
                }
                int signal = status.getNetworkStrength();
                // Uses the same signal buckets as the live path. Any NetworkStatus other than
                // MOBILE uses the Wi-Fi icons and the Wi-Fi label.
                if (status.getNetworkStatus() == DeviceStatus.NetworkStatus.MOBILE) {//移动网络
                    if (signal <= 30) {
                        deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_30);
                    } else if (signal <= 60) {
                        deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_60);
                    } else if (signal <= 90) {
                        deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_90);
                    } else {
                        deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_full);
                    }
                    deviceViewHolder.mWifiText.setText("移动在线");
                } else {
                    if (signal <= 30) {
                        deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_wifi_30);
                    } else if (signal <= 60) {
                        deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_wifi_60);
                    } else if (signal <= 90) {
                        deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_wifi_90);
                    } else {
                        deviceViewHolder.mWifiImage.setBackgroundResource(R.drawable.operation_acti_status_wifi_full);
                    }
                    deviceViewHolder.mWifiText.setText("WIFI在线");
                }
                int power = status.getBatteryRemaining();
                // The battery thresholds on this path differ from the live ones: up to 10 gives
                // _0, 11–35 gives _10, 36–55 gives _20, 56–75 gives _40, 76–85 gives _60, and
                // above 85 gives full. For example, 30% shows _10 here but _20 on the live path.
                if (status.getBatteryStatus() == DeviceStatus.BatteryStatus.CHARGING) {
                    deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charge);
                } else if (power <= 10) {
                    deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_0);
                } else if (power <= 35) {
                    deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_10);
                } else if (power <= 55) {
                    deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_20);
                } else if (power <= 75) {
                    deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_40);
                } else if (power <= 85) {
                    deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_60);
                } else {
                    deviceViewHolder.mElectricityImage.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_full);
                }
                deviceViewHolder.mElectricityText.setText(power + "%");
                // The record and message counts are taken from the decoded DeviceStatus rather
                // than from Device.
                deviceViewHolder.mRecordsNumber.setText(status.getmActiveNumber() + "条");
                deviceViewHolder.mMsgNumber.setText(status.getmDeviceNotReadNumber() + "条");

            } else {
                //没有从网络登录成功过
                deviceViewHolder.mStatusBar.setVisibility(View.GONE);
                deviceViewHolder.mDeviceStatus.setVisibility(View.VISIBLE);
                // A null address is shown as a password error straight away, without consulting
                // the stored login status code.
                if (mDeviceList.get(position).getAddress() == null) {
                    deviceViewHolder.mErroStatus.setBackgroundResource(R.drawable.password_erro);
                    deviceViewHolder.mErroStatusTxt.setText("密码错误");
                } else {
                    // Until the device answers, the panel is empty, not a recycled row's status.
                    deviceViewHolder.mErroStatus.setBackgroundResource(0);
                    deviceViewHolder.mErroStatusTxt.setText("");
                    // The login status code is looked up by serial. When none is stored, the panel
                    // stays empty as cleared just above.
                    if (ClientApp.getInstance().getDeviceLoginStatus(mDeviceList.get(position).getSn()) != null && !ClientApp.getInstance().getDeviceLoginStatus(mDeviceList.get(position).getSn()).equals("")) {
                        int status = ClientApp.getInstance().getDeviceLoginStatus(mDeviceList.get(position).getSn());
                        // 503 shows the password-error icon and text, 504 shows offline, and 508
                        // shows the offline icon with the not-activated text. Any other code shows
                        // the unknown-status icon with the poor-network text.
                        switch (status) {
                            case 503:
                                deviceViewHolder.mErroStatus.setBackgroundResource(R.drawable.password_erro);
                                deviceViewHolder.mErroStatusTxt.setText("密码错误");
                                break;
                            case 504:
                                deviceViewHolder.mErroStatus.setBackgroundResource(R.drawable.off_line);
                                deviceViewHolder.mErroStatusTxt.setText("离线");//返回离线
                                break;
                            case 508:
                                deviceViewHolder.mErroStatus.setBackgroundResource(R.drawable.off_line);
                                deviceViewHolder.mErroStatusTxt.setText("未激活");
                                break;
                            default:
                                deviceViewHolder.mErroStatus.setBackgroundResource(R.drawable.unkown_status);
                                deviceViewHolder.mErroStatusTxt.setText("网络不给力");
                                break;
                        }
                    }

                }
            }

        }

        // Listeners are attached again on every bind and capture the bound position. Each click
        // therefore reads mDeviceList at that index at the moment it fires.
        deviceViewHolder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap passes the Device at this position to the presenter's View.
                mView.onClickListItem(mDeviceList.get(position));
            }
        });

        deviceViewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete is only reported to the View. The adapter removes nothing itself; its
                // list changes only through updateDevices.
                mView.onDeleteListItem(mDeviceList.get(position));
            }
        });
        deviceViewHolder.mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit passes the device together with its isMaster value.
                mView.onEditListItem(mDeviceList.get(position),mDeviceList.get(position).getIsMaster());
            }
        });
        deviceViewHolder.mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a device with isMaster == 1 opens ShareDeviceActivity, with its serial in
                // the "device" extra. Any other device gets the insufficient-privilege toast with
                // a duration argument of 1000.
                if(mDeviceList.get(position).getIsMaster() == 1){
                    Intent shareIntent = new Intent(mContext,ShareDeviceActivity.class);
                    shareIntent.putExtra("device",mDeviceList.get(position).getSn());
                    mContext.startActivity(shareIntent);
                }else {
                    EToast2.makeText(ClientApp.getInstance().getApplicationContext(),R.string.insufficient_privilege,1000).show();
                }
            }
        });

        deviceViewHolder.mRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press repeats the share button's check and action.
                if(mDeviceList.get(position).getIsMaster() == 1){
                    Intent shareIntent = new Intent(mContext,ShareDeviceActivity.class);
                    shareIntent.putExtra("device",mDeviceList.get(position).getSn());
                    mContext.startActivity(shareIntent);
                }else {
                    EToast2.makeText(ClientApp.getInstance().getApplicationContext(),R.string.insufficient_privilege,1000).show();
                }
                // Consumed, so the row's click listener does not also fire on release.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts only the online devices when showOnlyOnline was set during the last updateDevices
        // call.
        return mDeviceList.size();
    }

    public void updateDevices(List<Device> devices) {
        // With showOnlyOnline set, a new list keeps only devices whose isOnline() is true; for
        // example, three devices with one online give one row. A null argument throws
        // NullPointerException in the loop. Without the flag, the given list is used as it is.
        if(ClientApp.getInstance().showOnlyOnline){
            mDeviceList = new ArrayList<>();
            for (Device device:devices) {
                if(device.isOnline()){
                    mDeviceList.add(device);
                }
            }
        }else {
            mDeviceList = devices;
        }
        // Every visible row is rebound, because the adapter computes no item-level changes.
        notifyDataSetChanged();
    }

    /**
     * mView receives the row events, and mContext is used both for inflating rows and for starting
     * ShareDeviceActivity.
     */
    public DevicesAdapter(DeviceListPresenter.View view,Context context) {
        mView = view;
        mContext = context;

    }

    /**
     * 操作菜单的展开和合并
     *
     * @param isOpen
     */
    public void controlView(boolean isOpen) {
        // Stores the flag and rebinds all rows so that each row's mMore visibility follows it.
        this.isOpen = isOpen;
        notifyDataSetChanged();
    }

    /**
     * Holds one row's widgets, found once in initView so that binding only sets values. The open,
     * close and isOpen calls used by mMore come from RecyclerViewDragHolder.
     */
    class DeviceViewHolder extends RecyclerViewDragHolder {

        //设备名称
        private TextView mDeviceName;
        /**
         * 删除Item
         */
        private TextView mDelete;

        /**
         * 编辑设备信息
         */
        private TextView mEdit;

        /**
         * 分享功能
         */
        private TextView mShare;
        /**
         * 列表条目
         */
        private LinearLayout mRelativeLayout;
        /**
         * 状态栏
         */
        private LinearLayout mStatusBar;
        /**
         * 记录数
         */
        private TextView mRecordsNumber;
        /**
         * 消息数
         */
        private TextView mMsgNumber;
        /**
         * 电量
         */
        private TextView mElectricityText;
        /**
         * Battery icon, chosen from the charging state and the remaining level.
         */
        private ImageView mElectricityImage;
        /**
         * 网络
         */
        private ImageView mWifiImage;
        /**
         * Label for the network type, either mobile or Wi-Fi.
         */
        private TextView mWifiText;
        /**
         * 防护
         */
        private ImageView mProtectImage;
        /**
         * Label for the guard state shown next to mProtectImage.
         */
        private TextView mProtectText;
        /**
         * 公有、私有、分享
         */
        private TextView mMaster;


        /**
         * 设备图标
         */
        private ImageView mDeviceIcon;

        /**
         * 状态部分
         */
        private LinearLayout mLinearStatusBar;

        /**
         * 更多部分
         */
        private LinearLayout mMore;

        /**
         * 设备状态部分
         */
        private RelativeLayout mDeviceStatus;

        /**
         * 设备状态图标
         */
        private ImageView mErroStatus;
        /**
         * 设备状态文字
         */
        private TextView mErroStatusTxt;

        /**
         * 刷新部分
         */
        private RelativeLayout mRefresh;

        /**
         * 设备
         */

        private LinearLayout mLLDevice;

        public DeviceViewHolder(Context context, View bgView, View topView, int mTrackingEdges){
            // mTrackingEdges is passed unchanged to the base class; this adapter always supplies
            // 2.
            super(context, bgView, topView, mTrackingEdges);

        }

        @Override
        public void initView(View convertView) {

            // mRelativeLayout holds the login_list_item LinearLayout, the view that receives the
            // row's click and long-press listeners.
            mRelativeLayout = (LinearLayout) convertView.findViewById(R.id.login_list_item);
            mDeviceName = (TextView) convertView.findViewById(R.id.login_list_item_name);
            mDelete = (TextView) convertView.findViewById(R.id.delete);
            mEdit = (TextView) convertView.findViewById(R.id.edit);
            mShare = (TextView) convertView.findViewById(R.id.share);
            mStatusBar = (LinearLayout) convertView.findViewById(R.id.ll_login_list_item_status_bar);
            mDeviceIcon = (ImageView) convertView.findViewById(R.id.login_list_item_icon);
            mLinearStatusBar = (LinearLayout) convertView.findViewById(R.id.ll_status_bar);
            mMore = (LinearLayout) convertView.findViewById(R.id.ll_more);
            mDeviceStatus = (RelativeLayout) convertView.findViewById(R.id.ll_device_status);
            mErroStatus = (ImageView) convertView.findViewById(R.id.iv_device_status);
            mErroStatusTxt = (TextView) convertView.findViewById(R.id.tv_device_status);
            mMaster = (TextView) convertView.findViewById(R.id.tv_master);
            mRefresh = (RelativeLayout) convertView.findViewById(R.id.rl_refresh);
            mLLDevice = (LinearLayout) convertView.findViewById(R.id.ll_device);
            mRecordsNumber = (TextView) convertView.findViewById(R.id.tv_records_number);
            mMsgNumber = (TextView) convertView.findViewById(R.id.tv_msg_number);
            mElectricityImage = (ImageView) convertView.findViewById(R.id.iv_electricity_number);
            mElectricityText = (TextView) convertView.findViewById(R.id.tv_electricity_number);
            mWifiImage = (ImageView) convertView.findViewById(R.id.iv_wifi);
            mWifiText = (TextView) convertView.findViewById(R.id.tv_wifi);
            mProtectImage = (ImageView) convertView.findViewById(R.id.iv_protect);
            mProtectText = (TextView) convertView.findViewById(R.id.tv_protect);

            // isOpen() here is the holder's method, not the adapter's isOpen field. Tapping mMore
            // closes an open row and opens a closed one.
            mMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOpen())
                        close();
                    else
                        open();
                }
            });
        }


    }
}
