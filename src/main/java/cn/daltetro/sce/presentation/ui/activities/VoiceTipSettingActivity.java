/*
 * Switches a device's door-not-closed voice tip on or off. The starting state comes from the
 * "door_not_closed" intent extra, and each click flips the local doorStatus and sends command 49
 * with the current SN, subtype -30 and the new value. The switch background is redrawn only when a
 * command 51 reply with subtype -30 arrives, and it then shows the value that was sent.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoiceTipSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * 0 means off and any other value on; it changes on click, before any reply.
     */
    private byte doorStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_tip_setting);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.voice_tip_switcher);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View doorStatusSwitch = findViewById(R.id.door_not_closed_tip_switcher);
        doorStatusSwitch.setOnClickListener(this);

        // A missing extra defaults to 1, so the switch starts as on.
        doorStatus = getIntent().getByteExtra("door_not_closed", (byte) 1);
        doorStatusSwitch.setBackgroundResource(doorStatus == 0 ? R.drawable.check_off : R.drawable.check_on);

        EventBus.getDefault().register(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        if (command.getCmd() == 51) {
            byte operateType = command.getArgument(1)[0];
            if (operateType == -30) {
                // The reply's content is not read; the icon is drawn from doorStatus as it was
                // flipped in onClick.
                findViewById(R.id.door_not_closed_tip_switcher).
                        setBackgroundResource(doorStatus == 0 ? R.drawable.check_off : R.drawable.check_on);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // 0 becomes 1 and any nonzero value becomes 0.
        doorStatus = (byte) (doorStatus == 0 ? 1 : 0);
        Command command = new Command((short) 49, 3);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-30});
        command.addArgument(new byte[]{doorStatus});
        ClientApp.getInstance().sendCommand(command);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
