/*
 * Shows a spinner of server hosts read from a string-array resource, preselects the index saved
 * under ClientApp.HOST_INDEX, and on each selection saves the new index and starts a new
 * connection to the address and port that ClientApp reports.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.storage.SimpleSharedPreference;

import com.umeng.analytics.MobclickAgent;

public class HostNamePickerActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_host_name_picker);
        ToolBar toolbar = (ToolBar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_item_switch_host);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Spinner hostNames = (Spinner) findViewById(R.id.host_list);
        String[] hosts = getResources().getStringArray(R.array.host_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, hosts);
        hostNames.setAdapter(adapter);
        // Preselects the saved index, or 0 when nothing has been saved yet.
        hostNames.setSelection(SimpleSharedPreference.getInstance(this).get(ClientApp.HOST_INDEX, 0));
        hostNames.setOnItemSelectedListener(this);

        ClientApp.getInstance().addActivity(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The index is written before connectServer is called, and every selection event starts a
        // new connection attempt.
        SimpleSharedPreference.getInstance(HostNamePickerActivity.this).put(ClientApp.HOST_INDEX, position);
        ClientApp.connectServer(ClientApp.getInstance().getAddress(), ClientApp.getInstance().getPort());
    }


    /**
     * Clearing the selection leaves the saved index unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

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

}
