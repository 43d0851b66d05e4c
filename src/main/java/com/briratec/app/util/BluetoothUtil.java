package com.briratec.app.util;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtil {

    /**
     * False too when the phone has no Bluetooth adapter.
     */
    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
