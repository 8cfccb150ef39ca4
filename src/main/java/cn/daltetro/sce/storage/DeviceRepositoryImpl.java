/*
 * Keeps known devices in the devices table and joins them with a remote service reached through
 * blocking OkHttp calls. getDeviceBySN and getAllDevices make one HTTP request per device to fetch
 * its address and port, so they cannot run on Android's main thread. getBunldDevice replaces the
 * locally stored bound devices with the server's list inside one database transaction.
 * getAllDevices filters rows on whether ClientApp has a user name. writeDevicesToJSON and
 * readDevicesFromJSON copy that filtered list to and from a JSON file through Gson.
 */
package cn.daltetro.sce.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;

import com.google.gson.Gson;
import com.mic.etoast2.EToast2;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceRepositoryImpl implements DeviceRepository {

    public static final String TABLE_NAME = "devices";
    /**
     * Names a second table, built only by getCreateNameTableSQL; DatabaseOpenHelper's onCreate
     * does not call that method.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String COLUMN_SN = "sn";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_NAME = "name";
    public static final String ISMASTER  = "ismaster";
    public static final String MOBILE    = "mobile";
    /**
     * SQLite's implicit row key; devices declares no primary key, so update and getDeviceBySN use
     * this to identify a single row.
     */
    public static final String ROWID = "rowid";

    private SQLiteOpenHelper mSQLiteOpenHelper;
    /**
     * One client per repository instance, shared by every synchronous request below.
     */
    private OkHttpClient mOkHttp;

    public DeviceRepositoryImpl(Context context) {
        mOkHttp=new OkHttpClient();
        mSQLiteOpenHelper = DatabaseOpenHelper.getInstance(context);
    }

    /**
     * Column order sn, password, name, ismaster, mobile. The table has no unique constraint, so
     * several rows may share an sn.
     */
    public static String getCreateTableSQL() {
        return String.format("create table %s (" +
                        "%s text, %s text, %s text,%s integer,%s text)",
                TABLE_NAME, COLUMN_SN, COLUMN_PASSWORD,COLUMN_NAME,ISMASTER,MOBILE);
    }

    public static String getCreateNameTableSQL() {
        return String.format("create table %s (" +
                "%s text, %s text)", DEVICE_NAME, COLUMN_SN, COLUMN_NAME);
    }

    @Override
    public void insert(Device device) {
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SN, device.getSn());
        cv.put(COLUMN_PASSWORD, device.getPassword());
        cv.put(COLUMN_NAME, device.getName());
        cv.put(ISMASTER, device.getIsMaster());
        cv.put(MOBILE, device.getMobile());
        // No existing-row check is made, so each call adds a row, even for an sn already stored.
        db.insert(TABLE_NAME, null, cv);
    }

    @Override
    public void delete(String sn) {
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // Removes every row with this sn.
        db.delete(TABLE_NAME, String.format("%s=?", COLUMN_SN), new String[]{sn});
    }

    @Override
    public void update(Device device) {

        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SN, device.getSn());
        cv.put(COLUMN_PASSWORD, device.getPassword());
        cv.put(COLUMN_NAME, device.getName());
        cv.put(ISMASTER, device.getIsMaster());
        cv.put(MOBILE, device.getMobile());
        // The row is found by the rowid the Device carries, not by sn, so the sn itself can be
        // changed. The Device must hold the rowid read from this table.
        db.update(TABLE_NAME, cv, String.format("%s=?",ROWID), new String[]{device.getRowid()+""});

    }

    /**
     * Counts sqlite_master entries for a table named private_devices and reports true when there
     * is at least one.
     */
    private boolean IsTableExist() {
        boolean result = false;

        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        String sql = " SELECT count(*) FROM sqlite_master WHERE type='table' AND name='private_devices'" ;
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor.moveToNext()){
            int count = cursor.getInt(0);
            if(count > 0){
                result = true;
            }
        }
        cursor.close();
        db.close();
        return result;
    }

    @Override
    public Device getDeviceBySN(String sn) {

        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        // Projection positions: password 0, name 1, rowid 2, ismaster 3, mobile 4; the reads below
        // depend on this order.
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_PASSWORD, COLUMN_NAME,ROWID,ISMASTER,MOBILE},
                String.format("%s=?", "sn"), new String[]{sn}, null, null, null);
        if (cursor.getCount() > 0) {
            // When several rows share the sn, only the first is used.
            cursor.moveToFirst();
            String password=cursor.getString(0);
            String name=cursor.getString(1);
            int rowid=cursor.getInt(2);
            int isMaster=cursor.getInt(3);
            String mobile=cursor.getString(4);
            // The cursor is closed before the blocking address request below, not after it.
            cursor.close();
            // Returns "host:port", or null on any failure; with null the device is still returned,
            // with a null address and port.
            String addressAndPort= getDeviceAddress(sn,password);
            String addr=null,por=null;
            if(addressAndPort!=null){
                addr=addressAndPort.split(":")[0];
                por=addressAndPort.split(":")[1];
            }
            return new Device(sn, password, name, rowid, isMaster, mobile, addr, por);
        }
        cursor.close();
        return null;
    }

    @Override
    public List<String> getDeviceByMobile(String mobile) {
        List<String> deviceList = new ArrayList<>();
        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        // Collects only the sn (index 0) of each row whose mobile matches.
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_SN, COLUMN_PASSWORD, COLUMN_NAME,ROWID,ISMASTER},
                String.format("%s=?", MOBILE), new String[]{mobile}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                deviceList.add(cursor.getString(0));
            } while (cursor.moveToNext());
            cursor.close();
            return deviceList;
        }
        // Returns null, not an empty list, when no row matches.
        return null;
    }

    @Override
    public List<Device> getAllDevices() {
        List<Device> deviceList = new ArrayList<>();
        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        // Projection order sn 0, password 1, name 2, rowid 3, ismaster 4, mobile 5 matches the
        // Device constructor arguments below.
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_SN, COLUMN_PASSWORD, COLUMN_NAME,ROWID,ISMASTER,MOBILE},
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            // One blocking address request per row, so the total time grows with the number of
            // stored devices.
            String tempAddress=getDeviceAddress(cursor.getString(0),cursor.getString(1));
            String addr=null,por=null;
            if(tempAddress!=null){
                addr=tempAddress.split(":")[0];
                por=tempAddress.split(":")[1];
            }
            Device device = new Device(cursor.getString(0), cursor.getString(1),cursor.getString(2),
                    cursor.getInt(3),cursor.getInt(4),cursor.getString(5),addr,por);
            deviceList.add(device);
        }

        cursor.close();

        // Rows with a mobile come before rows without one. Among rows that both have a mobile, a
        // higher isMaster comes first. Example: (mobile, 0), (null, 1), (mobile, 1) sorts to
        // (mobile, 1), (mobile, 0), (null, 1). Collections.sort is stable, so ties keep their
        // query order.
        Collections.sort(deviceList, new Comparator<Device>() {
            @Override
            public int compare(Device lhs, Device rhs) {
                if(lhs.getMobile()==null && rhs.getMobile()!=null){
                    return 1;
                }else if(lhs.getMobile()==null && rhs.getMobile()==null){
                    return 0;
                }
                else if(lhs.getMobile()!=null && rhs.getMobile()==null){
                    return -1;
                } else {
                    if(lhs.getIsMaster()>rhs.getIsMaster()) return -1;
                    else if(lhs.getIsMaster()==rhs.getIsMaster()) return 0;
                    else return 1;
                }
            }
        });

        // With a user name set, only devices that have a mobile remain; without one, only devices
        // with no mobile remain. Going from the end lets remove(i) run without shifting entries
        // not yet checked.
        if(ClientApp.getInstance().getUserName()!=null){
            for(int i=deviceList.size()-1;i>=0;i--){
                if(deviceList.get(i).getMobile()==null) {
                    deviceList.remove(i);
                }
            }
        }
        else{
            for(int i=deviceList.size()-1;i>=0;i--){
                if(deviceList.get(i).getMobile()!=null) {
                    deviceList.remove(i);
                }
            }
        }

        return  deviceList;
    }

    /**
     * Posts sn as device and the password as token. When the JSON reply has success true, it
     * builds address + ":" + port from the block object. Every other outcome shows a toast and
     * returns null: an HTTP error, success false (which uses the server's errMsg), or any
     * exception such as a parse error.
     */
    public String getDeviceAddress(String mSN,String mPsw){
        String mAddress=null;
        FormBody param=new FormBody.Builder().add("device",mSN)
                .add("token",mPsw).build();
        Request req=new Request.Builder().url("http://svr.panelcloud.example:8080/device/getAddressAndPort.do")
                .post(param).build();
        try {
            Response resp=mOkHttp.newCall(req).execute();
            if(resp.isSuccessful()){
                // body().string() reads the whole reply and can be called only once per response.
                String s=resp.body().string();
                JSONObject jobj=new JSONObject(s);
                Log.e("获取设备ip===",s);
                // A reply without success throws JSONException, which the catch below turns into a
                // toast and a null result.
                if (jobj.getBoolean("success")==true){
                    mAddress=jobj.getJSONObject("block").getString("address")
                            +":"+jobj.getJSONObject("block").getString("port");
                }
                else{
                    EToast2.makeText(ClientApp.getInstance().getApplicationContext(),
                            jobj.getString("errMsg"), 2000).show();
                }
            }
            else{
                Log.e("获取地址失败，请检查网络", "!");
                EToast2.makeText(ClientApp.getInstance().getApplicationContext(),
                            "获取地址失败，请检查网络!", 2000).show();
            }
        }catch (Exception e){Log.e("getDeviceErro=",e.toString());
            e.printStackTrace();
            Log.e("DeviceRepositoryImpl", "失败!");
            EToast2.makeText(ClientApp.getInstance().getApplicationContext(),
                    "获取地址失败，请检查网络!", 2000).show();

        }
        return mAddress;
    }
    /**
     * setTransactionSuccessful is reached only after a successful reply has been fully parsed. If
     * the request fails or anything throws, endTransaction rolls the deletions back and the old
     * bound rows remain.
     */
    public void getBunldDevice(){
        SQLiteDatabase db = mSQLiteOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{ COLUMN_SN,COLUMN_PASSWORD, COLUMN_NAME,ROWID,ISMASTER,MOBILE },
                null, null, null, null, null);
        Map<String,String> preName = new HashMap<String, String>();
        // The bound rows are removed only once the list below has been fetched and stored again.
        db.beginTransaction();
        while (cursor.moveToNext()) {
            if(cursor.getString(5)!=null && !cursor.getString(5).equals("")){
                preName.put(cursor.getString(0),cursor.getString(2));
                // Deletes by mobile rather than sn, so every row bound to that number goes at
                // once; preName keeps each removed sn's name.
                db.delete(TABLE_NAME, String.format("%s=?", MOBILE), new String[]{cursor.getString(5)});
            }
        }
        //获取所有绑定设备
             List<Device> deviceList=new ArrayList<Device>();
            // Sends the ClientApp session id as a JSESSIONID header, with device-type Normal in
            // the form body.
            FormBody body=new FormBody.Builder().add("device-type","Normal").build();
            Request req=new Request.Builder().url("http://svr.panelcloud.example:8080/mobile/list.do")
                    .addHeader("JSESSIONID",ClientApp.getInstance().getSessionId())
                    .post(body).build();
            try {
                Response resp=mOkHttp.newCall(req).execute();
                if(resp.isSuccessful()){
                    String s=resp.body().string();
                    JSONObject jobj=new JSONObject(s);
                    int size=jobj.getInt("count");
                    // With a count above 10, the list is fetched again with size set to count, and
                    // that reply replaces the first one. A null reply from getMoreDevice ends in
                    // the catch below, so nothing is committed.
                    if(size>10){
                        jobj=new JSONObject(getMoreDevice(size));
                    }
                    // A single top-level mobile value is applied to every device in block.
                    String mobilNum=jobj.getString("mobile");
                    JSONArray jsob=jobj.getJSONArray("block");
                    if(jsob.length()!=0){
                        for(int i=0;i<jsob.length();i++){
                            JSONObject tempObj=(JSONObject) jsob.get(i);
                            Device device=new Device();
                            // The boolean is stored as 1 or 0, which getAllDevices' sort ranks as
                            // 1 first.
                            if(tempObj.getBoolean("isMaster")==true){
                                device.setIsMaster(1);
                            }
                            else{
                                device.setIsMaster(0);
                            }
                            device.setMobile(mobilNum);
                            device.setPassword(tempObj.getString("token"));
                            device.setSn(tempObj.getString("device"));
                            device.setAddress(tempObj.getString("address"));
                            // A missing port leaves it unset instead of ending the whole refresh.
                            try{
                                device.setPort(tempObj.getString("port"));
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }

                            // keep the name the device had before it was removed above
                            for(int key= 0; key < preName.size(); key++){
                                if(preName.containsKey(tempObj.getString("device"))){
                                    device.setName(preName.get(tempObj.getString("device")));
                                }
                            }

                            db.query(DeviceRepositoryImpl.TABLE_NAME, new String[]{COLUMN_PASSWORD, COLUMN_NAME,ROWID,ISMASTER,MOBILE},
                                    String.format("%s=?", "sn"), new String[]{tempObj.getString("device")}, null, null, null);

                                // insert gets the same database object from the helper, so these
                                // rows are committed or rolled back together with the deletions
                                // above.
                                this.insert(device);

                            deviceList.add(device);
                        }
                    }
                    // Marked successful even when block is empty, which leaves no bound devices in
                    // the table.
                    db.setTransactionSuccessful();
                }
                else{
                    Log.e("获取绑定设备失败1，请检查网络", "!");
                    EToast2.makeText(ClientApp.getInstance().getApplicationContext(),
                            "连接失败，请检查网络!", 2000).show();
                }
            }catch (Exception e){Log.e("getDeviceErro=",e.toString());
                e.printStackTrace();
                Log.e("DeviceRepository", "失败!");
                EToast2.makeText(ClientApp.getInstance().getApplicationContext(),
                        "连接失败，请检查网络!", 2000).show();
            }
            // Commits when marked successful, otherwise undoes everything since beginTransaction.
            db.endTransaction();
    }

    /**
     * Repeats the list request with a size query parameter and returns the raw body. It returns
     * null, after a toast, when the request fails or throws.
     */
    public String getMoreDevice(int size) {
        FormBody body=new FormBody.Builder().add("device-type","Normal").build();
        Request req=new Request.Builder().url("http://svr.panelcloud.example:8080/mobile/list.do?size="+size)
                .addHeader("JSESSIONID",ClientApp.getInstance().getSessionId())
                .post(body).build();
        try {
            Response resp=mOkHttp.newCall(req).execute();
            if(resp.isSuccessful()){
                String s=resp.body().string();
                return s;
            }
            else{
                EToast2.makeText(ClientApp.getInstance().getApplicationContext(),
                        "连接失败，请检查网络!", 2000).show();
                return null;
            }

        }catch (Exception e){
            e.printStackTrace();
            EToast2.makeText(ClientApp.getInstance().getApplicationContext(),
                    "连接失败，请检查网络!", 2000).show();
        }

        return null;
    }

    @Override
    public boolean writeDevicesToJSON (){

        // Writes what getAllDevices returns, so the file reflects its network lookups and its
        // filtering by login state.
        String filePath = LocalStorageDirectory.getFileLocalPath(
                LocalStorageDirectory.FileType.DATA,"devices");

        try {
            List<Device> devices = this.getAllDevices();
            int size = devices.size();
            // An empty list writes nothing and returns false, leaving any earlier file in place.
            if (size > 0){
                FileWriter writer = new FileWriter(filePath);
                Gson gson = new Gson();
                gson.toJson(devices, writer);
                writer.close();
                return true;
            } else {
                return false;
            }

        } catch (Exception e){
            // Any I/O or serialisation exception also gives false.
            return false;
        }

    }

    @Override
    public List<Device> readDevicesFromJSON(){
        String filePath = LocalStorageDirectory.getFileLocalPath(
                LocalStorageDirectory.FileType.DATA,"devices");
        List<Device> devices = null;

        try{

            // A missing or unreadable file throws here while devices is still null, so the method
            // returns null.
            FileReader reader = new FileReader(filePath);
            Gson gson = new Gson();
            Device[] deviceArrays= gson.fromJson(reader,Device[].class);
            reader.close();

            // devices is assigned before the loop. If fromJson yields null, as it does for an
            // empty file, the loop's exception is swallowed and an empty list is returned.
            devices = new ArrayList<>();
            for (Device d : deviceArrays){
                devices.add(d);
            }

        }catch (Exception e){
        }

        return devices;
    }

    //delete all devices information from database
    @Override
    public void removeAll(){
        SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
        // Clears every device row, bound or not; the table itself stays.
        db.execSQL(String.format(Locale.CHINA, "delete from %s", TABLE_NAME));

    }
}
