package com.briratec.app.android.listeners;

import com.briratec.app.util.PeripheralUtil;

/**
 * Told which kind of device the current user has paired (null when the name matches none).
 */
public interface OnDeviceUpdatedListener {
    void onDeviceUpdated(PeripheralUtil.Device device);
}
