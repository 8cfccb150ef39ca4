/*
 * A started service that refreshes the bound devices. Each start command posts a runnable that
 * first rebuilds the ClientApp device list from the server and then calls
 * DeviceRepositoryImpl.getBunldDevice. getAllDevice turns each "block" entry into a Device,
 * reading state, role, credentials and address. When the reported count is above 10 it fetches the
 * list again with an explicit size.
 */
package cn.daltetro.sce.presentation.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import com.mic.etoast2.EToast2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDeviceService extends Service {
    /**
     * Replaced on each start command; the runnable does not post itself again, so each start runs
     * it once.
     */
    Runnable runnable;
    /**
     * Created while the service is constructed, so it is bound to that thread's looper and the
     * runnable runs there.
     */
    final Handler handler = new Handler();
    private OkHttpClient mOkHttp = new OkHttpClient();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // The two steps run in this order within a single run.
                getAllDevice();
                // 绑定设备写入本地设备表（多路视频从本地表读取）
                new DeviceRepositoryImpl(GetDeviceService.this).getBunldDevice();

            }
        };
        handler.post(runnable);
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sends the session header and asks for devices of type Normal.
     */
    public void getAllDevice() {
        String url = "http://device-server.example:8080/mobile/list.do";
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("device-type", "Normal");
        FormBody body = formBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("JSESSIONID", ClientApp.getInstance().getSessionId())
                .post(body)
                .build();
        try {
            Response response = mOkHttp.newCall(request).execute();

            if (response.isSuccessful()) {
                String jsonResult = response.body().string();
                JSONObject bundle = new JSONObject(jsonResult);

                // A count of 10 or less uses this reply as is. Above that, for example with count
                // 25, the list is requested again with size=25, and that reply replaces bundle and
                // must carry the same keys.
                int count = bundle.getInt("count");
                if (count > 10) {
                    String result = getMoreDevice(count);
                    bundle = new JSONObject(result);

                }

                // The top-level "mobile" is copied into every device.
                String mMobiles = bundle.getString("mobile");
                JSONArray jsonArray = bundle.getJSONArray("block");
                // 读取列表
                if (jsonArray.length() != 0) {
                    List<Device> devices = new ArrayList<>();
                    // 有设备时
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                        // optJSONObject gives null when "state" is absent or is not an object.
                        // Such a device is marked offline, and its counters keep their Device
                        // defaults.
                        JSONObject stateJson = jsonObject.optJSONObject("state");

                        Device device = new Device();
                        if (stateJson != null) {
                            device.setOnline(true);
                            device.setState(stateJson.getInt("state"));
                            device.setPower(stateJson.getInt("power"));
                            device.setSignal(stateJson.getInt("signal"));
                            device.setNetwork(stateJson.getInt("network"));
                            device.setActivities(stateJson.getInt("activities"));
                            device.setMessages((stateJson.getInt("messages")));
                        } else {
                            device.setOnline(false);
                        }
                        // The boolean role is stored as 1 for master and 0 otherwise.
                        if (jsonObject.getBoolean("isMaster")) {
                            device.setIsMaster(1);
                        } else {
                            device.setIsMaster(0);
                        }
                        device.setMobile(mMobiles);
                        // The entry's "token" is kept as the device password.
                        device.setPassword(jsonObject.getString("token"));
                        device.setSn(jsonObject.getString("device"));
                        device.setAddress(jsonObject.getString("address"));
                        // Port is optional: getString throws when it is missing, the exception is
                        // caught here, and the device is still added without a port.
                        try {
                            device.setPort(jsonObject.getString("port"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        devices.add(device);

                    }
                    // The list is swapped in only after every entry parsed; an exception inside
                    // the loop leaves the previous list in ClientApp.
                    ClientApp.getInstance().setmDevices(devices);


                }
            } else {
                Log.e("获取绑定设备失败1，请检查网络", "!");
                EToast2.makeText(ClientApp.getInstance().getApplicationContext(),"连接失败，请检查网络!",2000).show();
            }
        } catch (Exception e) {
            Log.e("getDeviceErro=",e.toString());
            e.printStackTrace();
            Log.e("GetDeviceService", "失败!");
            EToast2.makeText(ClientApp.getInstance().getApplicationContext(),"连接失败，请检查网络!",2000).show();
        }
    }

    /**
     * Repeats the list request with a size query parameter. It returns the raw body, or shows the
     * network toast and returns null when the status is not successful or the call throws.
     */
    public String getMoreDevice(int size) {
        String url = "http://device-server.example:8080/mobile/list.do?size=" + size;
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("device-type", "Normal");
        FormBody body = formBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("JSESSIONID", ClientApp.getInstance().getSessionId())
                .post(body)
                .build();

        try {
            Response response = mOkHttp.newCall(request).execute();

            if (response.isSuccessful()) {
                String result = response.body().string();
                return result;
            } else {
                EToast2.makeText(ClientApp.getInstance().getApplicationContext(),"连接失败，请检查网络!",2000).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            EToast2.makeText(ClientApp.getInstance().getApplicationContext(),"连接失败，请检查网络!",2000).show();

        }
        return null;


    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start
        // commands.
        return null;
    }


}
