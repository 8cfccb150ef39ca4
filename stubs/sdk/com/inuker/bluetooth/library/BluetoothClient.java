/*
 * Plain stand-in for the BluetoothKit client (no registry serves it; it fronts a Bluetooth
 * device): the app only creates it.
 */
package com.inuker.bluetooth.library;

import android.content.Context;

public class BluetoothClient {
    private final Context mContext;

    public BluetoothClient(Context context) {
        mContext = context.getApplicationContext();
    }
}
