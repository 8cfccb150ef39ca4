/*
 * Debug screen that listens on the default EventBus for Command events on the main thread and
 * appends one timestamped line per station report to an on-screen list. It registers in onCreate
 * and unregisters in onDestroy. Station names come from a two-row table indexed by the report's
 * mode and id, with "?" for any pair outside the table.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DebugConsoleActivity extends AppCompatActivity {

    /**
     * Backing list of the adapter; entries are only appended, and each append must be followed by
     * notifyDataSetChanged for the list to refresh.
     */
    List<String> logs = new ArrayList<>();
    ListView logListView;
    ArrayAdapter<String> adapter;

    /**
     * Row 0 is used for mode 0, printed as UP, and row 1 for mode 1; the station id indexes within
     * a row, which has 12 and 14 entries respectively.
     */
    String[][] stations = {
            {
                    "延安西路华山路",
                    "华山路乌鲁木齐中路",
                    "华山路武康路",
                    "华山路江苏路",
                    "华山路湖南路",
                    "新华路番禺路",
                    "香花路",
                    "安顺路凯旋路",
                    "安顺路中山西路",
                    "中山西路安顺路",
                    "中山西路虹桥路",
                    "西区汽车站",
            },
            {
                    "西区汽车站",
                    "中山西路吴中路",
                    "中山西路虹桥路",
                    "安顺路长顺路",
                    "安顺路凯旋路",
                    "香花路",
                    "新华路番禺路",
                    "华山路淮海西路",
                    "华山路湖南路",
                    "华山路复兴西路",
                    "华山路长乐路",
                    "华山路乌鲁木齐中路",
                    "乌鲁木齐北路延安西路",
                    "延安西路华山路",
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_debug_console);

        // Registering subscribes onCommand to Command events posted on the default bus.
        EventBus.getDefault().register(this);

        logListView = (ListView) findViewById(R.id.log_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, logs);

        logListView.setAdapter(adapter);
    }

    /**
     * Delivered on the main thread because it changes the adapter's list and refreshes the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        // 49: broadcast command, -27: station report
        if (command.getCmd() == 49) {
            if (command.getArgument(1)[0] == -27) {
                // Arguments 2 to 4 are read as single bytes, while 5 to 7 are whole byte arrays
                // turned into text.
                byte mode = command.getArgument(2)[0];
                byte id = command.getArgument(3)[0];
                byte pos = command.getArgument(4)[0];
                // new String(byte[]) decodes with the platform default charset.
                String sn = new String(command.getArgument(5));
                String ip = new String(command.getArgument(6));
                String name = new String(command.getArgument(7));
                // Produces a line like "14:03:05 : ?(DOWN, 3, 7) (sn, ip) name"; %tT formats the
                // time as hour:minute:second, and any mode other than 0 prints DOWN.
                String msg = String.format("%tT : %s(%s, %d, %d) (%s, %s) %s", new Date(), stationName(mode, id), mode == 0 ? "UP" : "DOWN", id, pos, sn, ip, name);
                logs.add(msg);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private String stationName(byte mode, byte id) {
        // Bytes are signed, so negative values are rejected along with values past the end; for
        // example mode 1 with id 20 exceeds row 1's 14 entries and gives "?".
        if (mode < 0 || mode >= stations.length || id < 0 || id >= stations[mode].length) {
            return "?";
        }
        return stations[mode][id];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
