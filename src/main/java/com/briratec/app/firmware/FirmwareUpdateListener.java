package com.briratec.app.firmware;

/**
 * Told how a firmware search from FirmwareUpdateUtil went. nameId is the device name string the
 * search was started with.
 */
public interface FirmwareUpdateListener {

    void onFirmwareSearchComplete(boolean hasUpdate, int nameId);

    /**
     * The update file has been written to the app's files under fileName and can be installed.
     */
    void onFirmwareUpdateReady(String fileName, int nameId);
}
