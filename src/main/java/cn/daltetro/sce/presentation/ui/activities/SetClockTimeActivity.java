/*
 * Edits one alarm entry that arrives as a byte array in the intent extra "order" and returns the
 * edited array to the caller. The array holds an enabled byte, the hour, the minute and seven day
 * flags. initView copies them into the time picker and seven boolean switches only when the
 * enabled byte is 1; otherwise the picker keeps its default time and every day starts off. Tapping
 * a day icon toggles its flag. The save menu action builds a fresh array with the enabled byte
 * forced to 1, sets it as the result under code 0x11 and finishes; no other path in this class
 * sets a result.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

public class SetClockTimeActivity extends BaseActivity implements View.OnClickListener, TimePicker.OnTimeChangedListener {
    /**
     * Each mWeekN view pairs with the mIsWeekN flag below and with byte N+2 of the order array.
     */
    private ImageView mWeek1;
    private ImageView mWeek2;
    private ImageView mWeek3;
    private ImageView mWeek4;
    private ImageView mWeek5;
    private ImageView mWeek6;
    private ImageView mWeek7;
    /**
     * Day flags default to false, so for a disabled entry every day is saved as 0 unless the user
     * taps it.
     */
    private boolean mIsWeek1;
    private boolean mIsWeek2;
    private boolean mIsWeek3;
    private boolean mIsWeek4;
    private boolean mIsWeek5;
    private boolean mIsWeek6;
    private boolean mIsWeek7;
    private TimePicker mTimePicker;
    /**
     * Incoming array, read only in initView and never written; saving builds a new buffer instead.
     */
    private byte[] order;
    /**
     * Result code passed to setResult on save.
     */
    private int RESULT = 0x11;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_clock_time);
        // initView indexes this array up to position 9, so the intent must carry a non-null array
        // of at least ten bytes.
        order = getIntent().getByteArrayExtra("order");
        ToolBar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle(getResources().getString(R.string.setting_acti_clock));
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initView();
        ClientApp.getInstance().addActivity(this);
    }

    private void initView() {

        mTimePicker = findViewById(R.id.time_picker);
        mWeek1 = findViewById(R.id.iv_week1);
        mWeek2 = findViewById(R.id.iv_week2);
        mWeek3 = findViewById(R.id.iv_week3);
        mWeek4 = findViewById(R.id.iv_week4);
        mWeek5 = findViewById(R.id.iv_week5);
        mWeek6 = findViewById(R.id.iv_week6);
        mWeek7 = findViewById(R.id.iv_week7);
        // 24-hour mode keeps getCurrentHour in 0–23, the range stored in byte 1.
        mTimePicker.setIs24HourView(true);
        mTimePicker.setOnTimeChangedListener(this);

        mWeek1.setOnClickListener(this);
        mWeek2.setOnClickListener(this);
        mWeek3.setOnClickListener(this);
        mWeek4.setOnClickListener(this);
        mWeek5.setOnClickListener(this);
        mWeek6.setOnClickListener(this);
        mWeek7.setOnClickListener(this);

        // order: [0] enabled, [1] hour, [2] minute, [3..9] weekday flags
        if (order[0] == 0x01) {
            // Restores the time from bytes 1 and 2; for example, {1,7,30,...} shows 07:30.
            mTimePicker.setCurrentHour((int)order[1]);
            mTimePicker.setCurrentMinute((int)order[2]);
            // Only the exact value 0x01 counts as on; any other byte turns that day off.
            if(order[3] == 0x01){
                mIsWeek1 = true;
                mWeek1.setBackgroundResource(R.drawable.switcher_on);
            }else{
                mIsWeek1 = false;
                mWeek1.setBackgroundResource(R.drawable.switcher_off);
            }
            if(order[4] == 0x01){
                mIsWeek2 = true;
                mWeek2.setBackgroundResource(R.drawable.switcher_on);
            }else{
                mIsWeek2 = false;
                mWeek2.setBackgroundResource(R.drawable.switcher_off);
            }
            if(order[5] == 0x01){
                mIsWeek3 = true;
                mWeek3.setBackgroundResource(R.drawable.switcher_on);
            }else{
                mIsWeek3 = false;
                mWeek3.setBackgroundResource(R.drawable.switcher_off);
            }
            if(order[6] == 0x01){
                mIsWeek4 = true;
                mWeek4.setBackgroundResource(R.drawable.switcher_on);
            }else{
                mIsWeek4 = false;
                mWeek4.setBackgroundResource(R.drawable.switcher_off);
            }
            if(order[7] == 0x01){
                mIsWeek5 = true;
                mWeek5.setBackgroundResource(R.drawable.switcher_on);
            }else{
                mIsWeek5 = false;
                mWeek5.setBackgroundResource(R.drawable.switcher_off);
            }
            if(order[8] == 0x01){
                mIsWeek6 = true;
                mWeek6.setBackgroundResource(R.drawable.switcher_on);
            }else{
                mIsWeek6 = false;
                mWeek6.setBackgroundResource(R.drawable.switcher_off);
            }
            if(order[9] == 0x01){
                mIsWeek7 = true;
                mWeek7.setBackgroundResource(R.drawable.switcher_on);
            }else{
                mIsWeek7 = false;
                mWeek7.setBackgroundResource(R.drawable.switcher_off);
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The add-device menu is reused here for its action_save item.
        getMenuInflater().inflate(R.menu.activity_add_device, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Same layout as the incoming array: index 0 forced to 1, index 1 the hour, index 2
            // the minute, indexes 3–9 the day flags.
            byte[] buf = new byte[10];
            buf[0] = 0x01;
            // Hour and minute pass through their decimal text to Byte.parseByte; for example, 7
            // and 30 become bytes 7 and 30, and values up to 59 fit in a byte.
            String hour = mTimePicker.getCurrentHour() + "";
            String minute = mTimePicker.getCurrentMinute() + "";
            buf[1] = Byte.parseByte(hour);
            buf[2] = Byte.parseByte(minute);
            // Example: 07:30 with only week1 and week3 on gives {1,7,30,1,0,1,0,0,0,0}.
            if (mIsWeek1) {
                buf[3] = 0x01;
            }else{
                buf[3] = 0x00;
            }
            if (mIsWeek2) {
                buf[4] = 0x01;
            }else{
                buf[4] = 0x00;
            }
            if (mIsWeek3) {
                buf[5] = 0x01;
            }else{
                buf[5] = 0x00;
            }
            if (mIsWeek4) {
                buf[6] = 0x01;
            }else{
                buf[6] = 0x00;
            }
            if (mIsWeek5) {
                buf[7] = 0x01;
            }else{
                buf[7] = 0x00;
            }
            if (mIsWeek6) {
                buf[8] = 0x01;
            }else{
                buf[8] = 0x00;
            }
            if (mIsWeek7) {
                buf[9] = 0x01;
            }else{
                buf[9] = 0x00;
            }
            Intent mIntent=new Intent();
            mIntent.putExtra("order", buf);
            // The edited array goes back under the same "order" key it arrived with.
            setResult(RESULT, mIntent);
            finish();
        }

        // Runs for every item, including after save, so items such as the home button fall through
        // to the base handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_week1:
                // Each case flips the flag and the icon together, so the screen and the saved
                // bytes always agree.
                if (mIsWeek1) {
                    mWeek1.setBackgroundResource(R.drawable.switcher_off);
                    mIsWeek1 = false;
                } else {
                    mWeek1.setBackgroundResource(R.drawable.switcher_on);
                    mIsWeek1 = true;
                }
                break;
            case R.id.iv_week2:
                if (mIsWeek2) {
                    mWeek2.setBackgroundResource(R.drawable.switcher_off);
                    mIsWeek2 = false;
                } else {
                    mWeek2.setBackgroundResource(R.drawable.switcher_on);
                    mIsWeek2 = true;
                }
                break;
            case R.id.iv_week3:
                if (mIsWeek3) {
                    mWeek3.setBackgroundResource(R.drawable.switcher_off);
                    mIsWeek3 = false;
                } else {
                    mWeek3.setBackgroundResource(R.drawable.switcher_on);
                    mIsWeek3 = true;
                }
                break;
            case R.id.iv_week4:
                if (mIsWeek4) {
                    mWeek4.setBackgroundResource(R.drawable.switcher_off);
                    mIsWeek4 = false;
                } else {
                    mWeek4.setBackgroundResource(R.drawable.switcher_on);
                    mIsWeek4 = true;
                }
                break;
            case R.id.iv_week5:
                if (mIsWeek5) {
                    mWeek5.setBackgroundResource(R.drawable.switcher_off);
                    mIsWeek5 = false;
                } else {
                    mWeek5.setBackgroundResource(R.drawable.switcher_on);
                    mIsWeek5 = true;
                }
                break;
            case R.id.iv_week6:
                if (mIsWeek6) {
                    mWeek6.setBackgroundResource(R.drawable.switcher_off);
                    mIsWeek6 = false;
                } else {
                    mWeek6.setBackgroundResource(R.drawable.switcher_on);
                    mIsWeek6 = true;
                }
                break;
            case R.id.iv_week7:
                if (mIsWeek7) {
                    mWeek7.setBackgroundResource(R.drawable.switcher_off);
                    mIsWeek7 = false;
                } else {
                    mWeek7.setBackgroundResource(R.drawable.switcher_on);
                    mIsWeek7 = true;
                }
                break;
        }
    }

    /**
     * The picker is read only at save time, so time changes need no handling as they happen.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

    }


}
