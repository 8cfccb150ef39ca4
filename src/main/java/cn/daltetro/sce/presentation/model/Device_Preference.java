/*
 * Stores a Device as flat key-value pairs in Android SharedPreferences under a name the caller
 * gives, and rebuilds it from them. save puts every field on an editor and returns it without
 * apply or commit, so the caller decides when the writes reach storage. get reads back the same 19
 * keys that save writes, so a key renamed in one method must be renamed in the other.
 */
package cn.daltetro.sce.presentation.model;

import android.content.Context;
import android.content.SharedPreferences;

import fit.MM;
import fit.internal.Utils;

public class Device_Preference implements MM<Device> {

    @Override
    public SharedPreferences.Editor save(Context context, String name, Device device) {
        // The editor comes from Utils for the given name, and get opens the preferences by that
        // same name. A save and get round trip needs both to refer to the same file.
        SharedPreferences.Editor editor = Utils.getSharedPreferenceEditor(context, name);
        editor.putString("DeviceType", device.getDeviceType());
        editor.putString("Sn", device.getSn());
        editor.putInt("Network", device.getNetwork());
        editor.putString("BindingType", device.getBindingType());

        editor.putInt("Messages", device.getMessages());
        editor.putInt("Activities", device.getActivities());
        editor.putString("Port", device.getPort());
        editor.putInt("Signal", device.getSignal());
        editor.putString("Mobile", device.getMobile());
        editor.putInt("State", device.getState());
        editor.putInt("Power", device.getPower());
        editor.putString("Address", device.getAddress());
        editor.putInt("Rowid", device.getRowid());
        editor.putInt("Mode", device.getMode());
        editor.putString("Password", device.getPassword());
        editor.putString("Model", device.getModel());
        editor.putString("Name", device.getName());
        editor.putBoolean("Charging", device.isCharging());
        editor.putInt("IsMaster", device.getIsMaster());


        return editor;
    }

    @Override
    public Device get(Context context, String name) {
        // MODE_PRIVATE limits the file to this app.
        SharedPreferences preferences = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        // Absent keys come back as null strings, 0 ints and false. A Device never saved under this
        // name therefore reads as all defaults rather than failing.
        Device device = new Device();
        device.setPassword(preferences.getString("Password", null));
        device.setBindingType(preferences.getString("BindingType", null));
        device.setDeviceType(preferences.getString("DeviceType", null));
        device.setModel(preferences.getString("Model", null));
        device.setNetwork(preferences.getInt("Network", 0));
        device.setSn(preferences.getString("Sn", null));
        device.setIsMaster(preferences.getInt("IsMaster", 0));


        device.setPort(preferences.getString("Port", null));
        device.setAddress(preferences.getString("Address", null));
        device.setMessages(preferences.getInt("Messages", 0));
        device.setCharging(preferences.getBoolean("Charging", false));
        device.setRowid(preferences.getInt("Rowid", 0));
        device.setPower(preferences.getInt("Power", 0));
        device.setMode(preferences.getInt("Mode", 0));
        device.setMobile(preferences.getString("Mobile", null));
        device.setActivities(preferences.getInt("Activities", 0));
        device.setState(preferences.getInt("State", 0));
        device.setSignal(preferences.getInt("Signal", 0));
        device.setName(preferences.getString("Name", null));
        return device;
    }
}
