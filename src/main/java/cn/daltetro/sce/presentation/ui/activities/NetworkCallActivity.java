/*
 * Shows a network call with one device: either an incoming call the user can pick up, or an
 * outgoing one placed as soon as the screen opens. The intent extras "incoming" and "deviceSN"
 * decide the layout and texts. Replies arrive as command 73 events carrying JSON. An ANSWER notice
 * stores the parsed CallRsp in a static field of AgoraRTCManager and updates the tip, and a
 * HANG_UP notice closes the screen. Closing leaves the channel in onDestroy.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.rtc.AgoraRTCManager;
import cn.daltetro.sce.rtc.BaseNotify;
import cn.daltetro.sce.rtc.CallRsp;
import cn.daltetro.sce.rtc.RTCServerConnector;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkCallActivity extends AppCompatActivity implements View.OnClickListener {

    TextView tip;
    boolean isIncoming = false;
    String deviceSN;
    Button pickupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_call);
        isIncoming = getIntent().getBooleanExtra("incoming", false);
        deviceSN = getIntent().getStringExtra("deviceSN");
        EventBus.getDefault().register(this);
        tip = (TextView) findViewById(R.id.tip);
        pickupButton = (Button) findViewById(R.id.pickup_call);
        pickupButton.setOnClickListener(this);
        // The pick-up button is shown only for an incoming call.
        pickupButton.setVisibility(isIncoming ? View.VISIBLE : View.GONE);
        findViewById(R.id.hangout_call).setOnClickListener(this);
        if (isIncoming) {
            tip.setText(deviceSN + "来电...");
        } else {
            tip.setText("正在呼叫" + deviceSN + "...");
            // Outgoing calls are placed immediately, while an incoming call waits for the pick-up
            // button.
            RTCServerConnector.getInstance(this).callDevice(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Runs for every way out (hang-up button, HANG_UP notice or back), so leaving the channel
        // happens in one place.
        AgoraRTCManager.newInstance().leaveChannel(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.hangout_call) {
            finish();
        } else {
            RTCServerConnector.getInstance(this).pickupCall();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        if (command.getCmd() == 73) {
            String json = new String(command.getArgument(0));
            Gson gson = new Gson();
            // The JSON is parsed twice: first into BaseNotify just to read the Notify type, then,
            // for ANSWER, into CallRsp. Notify values other than ANSWER and HANG_UP are ignored.
            BaseNotify baseNotify = gson.fromJson(json, BaseNotify.class);
            switch (baseNotify.Notify) {
                case "ANSWER":
                    AgoraRTCManager.callRsp = gson.fromJson(json, CallRsp.class);
                    // Any Status other than READY, BUSY or OFFLINE shows the unreachable text;
                    // only READY hides the pick-up button.
                    switch (AgoraRTCManager.callRsp.Status) {
                        case "READY":
                            tip.setText(deviceSN + "已接通");
                            pickupButton.setVisibility(View.GONE);
                            break;
                        case "BUSY":
                            tip.setText(deviceSN + "忙线");
                            break;
                        case "OFFLINE":
                            tip.setText(deviceSN + "不在线");
                            break;
                        default:
                            tip.setText(deviceSN + "不可达");
                            break;
                    }
                    break;
                case "HANG_UP":
                    finish();
                    break;
            }
        }
    }
}
