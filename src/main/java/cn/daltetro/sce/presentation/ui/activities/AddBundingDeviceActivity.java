/*
 * Binds a device serial to the logged-in account by posting it to the server, while an on-screen
 * countdown closes the screen if binding takes too long. onCreate reads the "sn" and "name"
 * extras, starts the once-per-second timerHandler tick and makes the first addPrivateDevice call.
 * Replies with errCode 3 and unsuccessful HTTP responses queue retryTask on mHandler after 3 s,
 * and it calls addPrivateDevice again while retryCount stays below 10. Success, timeout, the
 * confirm button and the back key each set resultCode with the serial as an extra and finish.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AddBundingDeviceActivity extends BaseActivity implements View.OnClickListener  {
    private TextView mSecondsLeftTextView;
    /**
     * Message code of the countdown tick; the delays sent with it are written separately as the
     * literal 1000 ms.
     */
    private final int ONE_SECOND_ELAPSED = 1000;
    /**
     * Countdown start value; at one tick per second the screen closes after about 30 seconds.
     */
    private int mSecondsLeft = 30;
    private OkHttpClient mOkHttp = new OkHttpClient();
    private String sn,name;
    /**
     * Shared by addPrivateDevice and retryTask; once it reaches 10 no more retries run, and
     * success sets it to 10 directly.
     */
    private int retryCount;
    Handler mHandler = new Handler();
    /**
     * Result code passed to setResult on each path that closes this screen.
     */
    private int resultCode = 81;
    private boolean mAddSucess;
    private static final int TYPE_DOOR_BELL = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the display on while the countdown and bind attempts run.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_add_bunding_device);
        sn = getIntent().getStringExtra("sn");
        name = getIntent().getStringExtra("name");
        initView();
        // Starts the countdown; each tick schedules the next, so one tick is pending at a time.
        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(ONE_SECOND_ELAPSED), 1000);
        // First bind attempt; execute() below blocks the calling thread until the server answers.
        addPrivateDevice(sn,name);
    }

    private void initView() {
        mSecondsLeftTextView = (TextView) findViewById(R.id.tv_seconds_left);

        Button button = (Button) findViewById(R.id.bt_confirm);
        button.setOnClickListener(this);
    }
    /**
     * Each tick lowers the count and closes with the serial as result at zero; from 30, the 30th
     * tick reaches 0 and finishes without updating the text.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ONE_SECOND_ELAPSED) {
                // While mAddSucess is true no further tick is scheduled, so the countdown stops.
                if (!mAddSucess) {
                    mSecondsLeft--;
                    if (mSecondsLeft <= 0) {
                        Intent i = new Intent();
                        i.putExtra("sn", sn);
                        setResult(resultCode,i);
                        finish();
                        return;
                    }
                    mSecondsLeftTextView.setText(String.valueOf(mSecondsLeft));
                    sendMessageDelayed(obtainMessage(ONE_SECOND_ELAPSED), 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        i.putExtra("sn", sn);
        setResult(resultCode,i);
        finish();
    }
    public void addPrivateDevice(String sn, String name){

        Request request;
        FormBody body ;
        // A non-empty name is also sent as the description with bindingType N; otherwise only the
        // serial is posted.
        if (name != null && !name.equals("")){
            body = new FormBody.Builder()
                    .add("binding-device", sn)
                    .add("describe",name)
                    .add("bindingType", "N")
                    .build();
        }else {
            body = new FormBody.Builder()
                    .add("binding-device", sn)
                    .build();
        }
        request = new Request.Builder()
                .url("http://svr.devicecloud.example:8080/mobile/bind.do")
                .addHeader("JSESSIONID", ClientApp.getInstance().getSessionId())
                .post(body)
                .build();

        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()){
                String result = response.body().string();
                JSONObject jsonObject = new JSONObject(result);
                // The flag is read as a string and compared to "true"; a missing key throws and
                // lands in the catch below.
                String isSuccess = jsonObject.getString("success");
                if (isSuccess.equals("true")){
                    showToastMsg("绑定成功!");
                    // Any retryTask still queued then skips its call, because it rechecks the
                    // count before retrying.
                    retryCount = 10;
                    Intent i = new Intent();
                    i.putExtra("sn", sn);
                    setResult(resultCode,i);
                    finish();
                }else {
                    // Only errCode 3 is retried, adding one per reply every 3 s; the reply that
                    // brings the count to exactly 10 shows the server's errMsg instead.
                    int errCode = jsonObject.getInt("errCode");
                    if (errCode == 3 ){
                        retryCount ++;
                        if (retryCount < 10){
                            mHandler.postDelayed(retryTask, 3000);
                        }else if (retryCount == 10){
                            showToastMsg(jsonObject.getString("errMsg"));
                        }
                    }else {
                        showToastMsg(jsonObject.getString("errMsg"));
                    }

                }
            }else {
                // An unsuccessful HTTP status adds two before the inner check: from 0, retries are
                // queued at counts 2, 4, 6 and 8, and the fifth failure reaches 10 and queues
                // nothing.
                retryCount ++;
                if (retryCount < 10){
                    retryCount =  retryCount+1;
                    Log.e("retryCount===",""+retryCount);
                    if (retryCount < 10){
                        mHandler.postDelayed(retryTask, 3000);
                    }

                }else {
                    // Reached only when the count is already 10 or more on entry.
                    showToastMsg("连接失败，请检查网络!");
                }

            }
        } catch (Exception e) {
            // Any thrown error, including JSON parsing or a missing key, ends here with the
            // connection toast and no retry.
            e.printStackTrace();
            showToastMsg("连接失败，请检查网络!");
        }
    }
    Runnable retryTask = new Runnable() {
        @Override
        public void run() {

            // Rechecked because the count may have reached 10 while this task waited.
            if (retryCount < 10){
                // 失败时 addPrivateDevice 自己会再排一次重试
                addPrivateDevice(sn,name);
            }

        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the same result as the confirm button rather than a plain back navigation.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Intent i = new Intent();
            i.putExtra("sn", sn);
            setResult(resultCode,i);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
