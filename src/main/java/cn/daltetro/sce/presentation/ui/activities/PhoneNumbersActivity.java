/*
 * Shows and edits a device's phone book of six numbers and five notes, exchanging it with the
 * device through ClientApp commands and EventBus replies. onStart sends a request carrying the
 * current SN, and onCommand fills the fields from the reply and keeps copies of the loaded values.
 * When the user leaves, isSave compares the fields against those copies. Saving sends every field
 * in one command, and the success reply closes the screen. Editing is disabled when the launching
 * intent marks the user as not master (isMaster 0).
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.LimitInputTextWatcher;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description:电话本界面
 */
public class PhoneNumbersActivity extends BaseActivity {
    /**
     * Six number inputs, indexed one to six; only the first five have a matching note input.
     */
    private EditText numberOne;
    private EditText numberTwo;
    private EditText numberThree;
    private EditText numberFour;
    private EditText numberFifth;
    private EditText numberSix;
    private EditText numberOneTxt;
    private EditText numberTwoTxt;
    private EditText numberThreeTxt;
    private EditText numberFourTxt;
    private EditText numberFifthTxt;
    /**
     * Per-number icons; onCommand gives each one the phone_icon background when its number loads
     * non-empty.
     */
    private ImageView mPhotoIcon1;
    private ImageView mPhotoIcon2;
    private ImageView mPhotoIcon3;
    private ImageView mPhotoIcon4;
    private ImageView mPhotoIcon5;
    private ImageView mPhotoIcon6;

    /**
     * Values as last loaded from the device reply, which isSave compares against the fields. They
     * stay null until a reply with code 65 arrives.
     */
    private String mNubOne;//号码1
    private String mNubTwo;//号码2
    private String mNubThree;//号码3
    private String mNubFour;//号码4
    private String mNubFifth;//号码5
    private String mNubSix;//号码6
    private String mNubOneTxt;//号码1备注
    private String mNubTwoTxt;//号码2备注
    private String mNubThreeTxt;//号码3备注
    private String mNubFourTxt;//号码4备注
    private String mNubFifthTxt;//号码5备注
    private Button mSave;
    /**
     * 1 allows editing and saving. 0 makes every input unfocusable and turns save attempts into a
     * privilege toast. The initializer is overwritten in onCreate, where a missing extra reads as
     * 0.
     */
    private int isMaster = 1;
    /**
     * Only ever set to true in this class, so once set it stays set for the life of the activity.
     */
    private boolean isEdited;//是否编辑的标记

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_phone_numbers);
        Intent intent = getIntent();
        // The default here is 0, so an intent without the extra opens the screen read-only,
        // whatever the field's initial 1.
        isMaster = intent.getIntExtra("isMaster", 0);
        ToolBar toolBar = (ToolBar)findViewById(R.id.toolbar);
        toolBar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_PHONE_NUMBERS]);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        // The toolbar back arrow goes through isSave, the same as the hardware back key, so
        // changes are checked before leaving.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSave();
            }
        });
        this.numberOne = (EditText)findViewById(R.id.number_one);
        this.numberTwo = (EditText)findViewById(R.id.number_two);
        this.numberThree = (EditText)findViewById(R.id.number_three);
        this.numberFour = (EditText)findViewById(R.id.number_four);
        this.numberFifth = (EditText)findViewById(R.id.number_fifth);
        this.numberSix = (EditText)findViewById(R.id.number_six);
        this.numberOneTxt = (EditText)findViewById(R.id.number_one_txt);
        this.numberTwoTxt = (EditText)findViewById(R.id.number_two_txt);
        this.numberThreeTxt = (EditText)findViewById(R.id.number_three_txt);
        this.numberFourTxt = (EditText)findViewById(R.id.number_four_txt);
        this.numberFifthTxt = (EditText)findViewById(R.id.number_fifth_txt);
        //备注限制输入
        this.numberOneTxt.addTextChangedListener(new LimitInputTextWatcher(this.numberOneTxt));
        this.numberTwoTxt.addTextChangedListener(new LimitInputTextWatcher(this.numberTwoTxt));
        this.numberThreeTxt.addTextChangedListener(new LimitInputTextWatcher(this.numberThreeTxt));
        this.numberFourTxt.addTextChangedListener(new LimitInputTextWatcher(this.numberFourTxt));
        this.numberFifthTxt.addTextChangedListener(new LimitInputTextWatcher(this.numberFifthTxt));

        //图标
        mPhotoIcon1 = (ImageView) findViewById(R.id.iv_photo_icon1);
        mPhotoIcon2 = (ImageView) findViewById(R.id.iv_photo_icon2);
        mPhotoIcon3 = (ImageView) findViewById(R.id.iv_photo_icon3);
        mPhotoIcon4 = (ImageView) findViewById(R.id.iv_photo_icon4);
        mPhotoIcon5 = (ImageView) findViewById(R.id.iv_photo_icon5);
        mPhotoIcon6 = (ImageView) findViewById(R.id.iv_photo_icon6);

        mSave = (Button) findViewById(R.id.btn_phone_save);
        // Clearing focusability blocks typing in all eleven inputs. The save button and menu stay
        // clickable and check isMaster themselves.
        if(isMaster == 0){//无权限时禁止编辑
            this.numberOne.setFocusable(false);
            this.numberTwo.setFocusable(false);
            this.numberThree.setFocusable(false);
            this.numberFour.setFocusable(false);
            this.numberFifth.setFocusable(false);
            this.numberSix.setFocusable(false);
            this.numberOneTxt.setFocusable(false);
            this.numberTwoTxt.setFocusable(false);
            this.numberThreeTxt.setFocusable(false);
            this.numberFourTxt.setFocusable(false);
            this.numberFifthTxt.setFocusable(false);
        }
        Log.e("isMaster===", isMaster + "");

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMaster == 0){
                    showToastMsg(R.string.insufficient_privilege);
                }else{
                    savePhoneNumbers();
                }
            }
        });
        // Registered here and unregistered in onDestroy, so replies reach onCommand for the whole
        // life of the activity, including while it is stopped.
        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen reloads the phone book and overwrites
        // whatever is in the fields.
        showLoadingDialog(R.string.phone_numbers_acti_loading, R.string.phone_numbers_acti_loading_failed, 10);
        // The second constructor argument matches the count of arguments added afterwards: 1 here,
        // 8 in savePhoneNumbers. The reply is handled in onCommand under code 65.
        Command command = new Command((short) 63, 1);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        ClientApp.getInstance().sendCommand(command);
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

    /**
     * 判断是否已经编辑保存，没有则提示
     */
    private void isSave() {
        // Each of the six checks marks the screen edited when the loaded value is null (no reply
        // yet, or the sixth number never parsed) or differs from the field text. Example: loaded
        // "123" with the field now "1234" marks it, and a loaded null with an empty field also
        // marks it.
        if (mNubOne == null || numberOne.getText().toString() == null) {
            isEdited = true;
        } else if (!mNubOne.equals(numberOne.getText().toString())) {
            isEdited = true;
        }
        if (mNubTwo == null || numberTwo.getText().toString() == null) {
            isEdited = true;
        } else if (!mNubTwo.equals(numberTwo.getText().toString())) {

            isEdited = true;
        }
        if (mNubThree == null || numberThree.getText().toString() == null) {
            isEdited = true;
        } else if (!mNubThree.equals(numberThree.getText().toString())) {
            isEdited = true;
        }
        if (mNubFour == null || numberFour.getText().toString() == null) {
            isEdited = true;
        } else if (!mNubFour.equals(numberFour.getText().toString())) {
            isEdited = true;
        }
        if (mNubFifth == null || numberFifth.getText().toString() == null) {
            isEdited = true;
        } else if (!mNubFifth.equals(numberFifth.getText().toString())) {
            isEdited = true;
        }
        if (mNubSix == null || numberSix.getText().toString() == null) {
            isEdited = true;
        } else if (!mNubSix.equals(numberSix.getText().toString())) {
            isEdited = true;
        }
        // Only a master with changes gets the dialog; read-only users and unchanged screens leave
        // at once. Confirm saves and stays until the success reply finishes the activity; cancel
        // closes the dialog and goes back.
        if (isMaster == 1 && isEdited) {
            showConfirmAndCancelDialog(R.string.base_acti_dialog_alert_common_title, R.string.save, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePhoneNumbers();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    onBackPressed();
                }
            });

        } else {
            onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        // Replies arrive on the main thread (ThreadMode.MAIN), so views can be updated directly.
        short cmd = command.getCmd();
        // Code 43 answers the save command: the loading dialog from savePhoneNumbers is hidden and
        // the screen closes.
        if (cmd == 43) {
            hideProgress();
            showToastMsg(R.string.phone_numbers_acti_setting_sucess);
            finish();
        } else if (cmd == 65) {
            hideProgress();
            // Arguments 1 to 5 hold numbers one to five, the same positions savePhoneNumbers
            // writes them to; argument 0 is not read. The bytes decode with the platform default
            // charset.
            String nubOne = new String(command.getArgument(1));
            String nubTwo = new String(command.getArgument(2));
            String nubThree = new String(command.getArgument(3));
            String nubFour = new String(command.getArgument(4));
            String nubFifth = new String(command.getArgument(5));
            this.numberOne.setText(nubOne);
            this.numberTwo.setText(nubTwo);
            this.numberThree.setText(nubThree);
            this.numberFour.setText(nubFour);
            this.numberFifth.setText(nubFifth);
            mNubOne = nubOne;
            mNubTwo = nubTwo;
            mNubThree = nubThree;
            mNubFour = nubFour;
            mNubFifth = nubFifth;
            // Stays empty if anything in the try block fails, in which case icon six is left
            // unchanged.
            String nubSix = "";
            try {
                String nameTxt = new String(command.getArgument(6));
                Log.e("备注", nameTxt);
                // Notes come as one string joined with '|'. Limit -1 keeps trailing empty fields,
                // so "a||c||" splits into five parts: a, "", c, "", "". With fewer than five parts
                // the indexing throws and is caught, leaving the later notes and the sixth number
                // unset.
                mNubOneTxt = nameTxt.split("\\|", -1)[0];
                mNubTwoTxt = nameTxt.split("\\|", -1)[1];
                mNubThreeTxt = nameTxt.split("\\|", -1)[2];
                mNubFourTxt = nameTxt.split("\\|", -1)[3];
                mNubFifthTxt = nameTxt.split("\\|", -1)[4];
                numberOneTxt.setText(mNubOneTxt);
                numberTwoTxt.setText(mNubTwoTxt);
                numberThreeTxt.setText(mNubThreeTxt);
                numberFourTxt.setText(mNubFourTxt);
                numberFifthTxt.setText(mNubFifthTxt);
                // Argument 7 holds the sixth number. It is read only after all five notes parse.
                nubSix =  new String(command.getArgument(7));
                this.numberSix.setText(nubSix);
                mNubSix = nubSix;
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Focus goes to the first empty field among numbers one to five; number six is not
            // considered.
            if (nubOne.equals("")) {
                numberOne.requestFocus();
            } else if (nubTwo.equals("")) {
                numberTwo.requestFocus();
            } else if (nubThree.equals("")) {
                numberThree.requestFocus();
            } else if (nubFour.equals("")) {
                numberFour.requestFocus();
            } else if (nubFifth.equals("")) {
                numberFifth.requestFocus();
            }
            // Icons are only turned on here; nothing in this class clears them.
            if (!nubOne.equals("")) {
                mPhotoIcon1.setBackgroundResource(R.drawable.phone_icon);
            }
            if (!nubTwo.equals("")) {
                mPhotoIcon2.setBackgroundResource(R.drawable.phone_icon);
            }
            if (!nubThree.equals("")) {
                mPhotoIcon3.setBackgroundResource(R.drawable.phone_icon);
            }
            if (!nubFour.equals("")) {
                mPhotoIcon4.setBackgroundResource(R.drawable.phone_icon);
            }
            if (!nubFifth.equals("")) {
                mPhotoIcon5.setBackgroundResource(R.drawable.phone_icon);
            }
            if (!nubSix.equals("")) {
                mPhotoIcon6.setBackgroundResource(R.drawable.phone_icon);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_phone_numbers, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Same privilege check as the save button. super is still called whether or not the item
        // was handled.
        if (id == R.id.action_save) {
            if(isMaster == 0){
                showToastMsg(R.string.insufficient_privilege);
            }else{
                savePhoneNumbers();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the six numbers and the five notes, as the button, the menu and leaving do.
     */
    private void savePhoneNumbers() {
        showLoadingDialog(R.string.phone_numbers_acti_setting, R.string.phone_numbers_acti_setting_failed, 10);
        // Notes are joined in order with '|' into the format onCommand splits on load. Empty notes
        // still leave their separators: notes a, empty, c, empty, empty become "a||c||".
        String phoneName = numberOneTxt.getText().toString() + "|" + numberTwoTxt.getText().toString() + "|" + numberThreeTxt.getText().toString() + "|" + numberFourTxt.getText().toString() + "|" + numberFifthTxt.getText().toString();
        // The eight arguments go in this order: SN, numbers one to five, joined notes, number six.
        // These match the reply positions read in onCommand.
        Command command = new Command((short) 34, 8);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(numberOne.getText().toString().getBytes());
        command.addArgument(numberTwo.getText().toString().getBytes());
        command.addArgument(numberThree.getText().toString().getBytes());
        command.addArgument(numberFour.getText().toString().getBytes());
        command.addArgument(numberFifth.getText().toString().getBytes());
        try {
            // Only the notes are encoded explicitly as UTF-8; the rest use the default charset.
            // getBytes with a charset name declares UnsupportedEncodingException, hence the try.
            // If it throws, neither the notes nor number six is added.
            command.addArgument(phoneName.getBytes("utf-8"));
            command.addArgument(numberSix.getText().toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing changes locally here; the success reply (code 43) in onCommand finishes the
        // activity.
        ClientApp.getInstance().sendCommand(command);
        Log.e("phoneName2=", phoneName + "!!!");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    //响应返回键，检查是否需要保存
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key routes through isSave in place of the default handling, which is skipped
        // because super is not called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isSave();
            return false;
        }else{
            return false;
        }
    }


    /**
     * TextWatcher that marks the screen edited after any change; its other callbacks only log.
     */
    class EditChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            Log.d("TAG", "beforeTextChanged--------------->");

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            Log.d("TAG", "onTextChanged--------------->");

        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d("TAG", "afterTextChanged--------------->");
            isEdited = true;
        }
    }
}
