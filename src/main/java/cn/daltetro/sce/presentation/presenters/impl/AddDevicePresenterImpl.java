/*
 * Presenter for adding and updating devices. addDevice and updateDevice each build a new
 * interactor over the shared DeviceRepository with this presenter as its callback, and the
 * interactor's onDeviceAdded and onDeviceUpdated results are forwarded unchanged to the View.
 * getDeviceAddress works separately: it posts the serial and password to a server with a blocking
 * OkHttp call and returns "address:port", or null on any failure, showing a toast when the server
 * reports an error or an exception occurs.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.util.Log;

import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.interactors.AddDeviceInteractor;
import cn.daltetro.sce.domain.interactors.UpdateDeviceInteractor;
import cn.daltetro.sce.domain.interactors.impl.AddDeviceInteractorImpl;
import cn.daltetro.sce.domain.interactors.impl.UpdateDeviceInteractorImpl;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.presenters.AddDevicePresenter;

import com.mic.etoast2.EToast2;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AddDevicePresenterImpl implements AddDevicePresenter,
        AddDeviceInteractor.Callback, UpdateDeviceInteractor.Callback {
    private AddDevicePresenter.View mView;
    private OkHttpClient mOkHttp = new OkHttpClient();
    private String sn;
    private int time;

    private DeviceRepository mDeviceRepository;

    public AddDevicePresenterImpl(AddDevicePresenter.View view, DeviceRepository deviceRepository) {
        mView = view;
        mDeviceRepository = deviceRepository;
    }

    @Override
    public void resume() {

    }

    @Override
    public void addDevice(String sn, String password, String alias, int loginMode, String mobile, String lanIp, String port) {
        // A new interactor is built for each call with this presenter as its callback, so the
        // outcome comes back through onDeviceAdded below.
        new AddDeviceInteractorImpl(mDeviceRepository,
                 sn,  password,  alias,  loginMode,
                 mobile,  lanIp,  port, this).execute();
    }

    @Override
    public void updateDevice(Device device) {
        new UpdateDeviceInteractorImpl(device, mDeviceRepository, this).execute();
    }

    /**
     * execute() is synchronous, so this blocks the calling thread until the server answers or the
     * call fails; on Android's main thread the network call is rejected, the exception ends in the
     * catch branch, and the method returns null.
     */
    @Override
    public String getDeviceAddress(String mSN, String mPsw) {
        // Stays null unless the server reports success, so callers must treat null as a failure.
        String address = null;
        // The device field carries the serial number and the token field carries the password
        // argument.
        FormBody formBody = new FormBody.Builder()
                .add("device", mSN)
                .add("token", mPsw)
                .build();
        Request request = new Request.Builder()
                .url("http://svr.device-server.example:8080/device/getAddressAndPort.do")
                .post(formBody)
                .build();
        try {
            Response response = mOkHttp.newCall(request).execute();
            // A non-2xx status is only logged: no toast is shown and null is returned.
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject object = new JSONObject(result);
                Log.e("ip===",result);
                if (object.getBoolean("success")){
                    JSONObject block = object.getJSONObject("block");
                    address = block.getString("address") + ":" + block.getString("port");
                }else {
                    // On a server-reported failure, the errMsg text is shown as a toast with a
                    // duration argument of 2000, and null is returned.
                    EToast2.makeText(
                            ClientApp.getInstance().getApplicationContext(),
                            object.getString("errMsg"),2000).show();
                }
            } else {
                Log.e("获取地址失败1，请检查网络", "!");
            }
        } catch (Exception e) {
            Log.e("getDeviceErro=",e.toString());
            e.printStackTrace();
            Log.e("AddDevicePresenterImpl","失败!");
            EToast2.makeText(ClientApp.getInstance().getApplicationContext(),"获取地址失败，请检查网络!",2000).show();
        }
        return address;
    }

    /**
     * The interactor callbacks only forward to the View, on whatever thread the interactor calls
     * them.
     */
    @Override
    public void onDeviceAdded(boolean isSuccess) {
        mView.onDeviceAdded(isSuccess);
    }

    @Override
    public void onDeviceUpdated() {
        mView.onDeviceUpdated();
    }
}
