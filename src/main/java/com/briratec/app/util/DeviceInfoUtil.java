/*
 * Builds a JSON report from a DeviceInfo plus caller-supplied device ID, manufacturer ID and
 * vendor ID, stamped with the current UTC time from DateUtil. It returns null when the hardware
 * info is null, or when any of the four version and hardware fields parsed below fails to parse as
 * an integer.
 */
package com.briratec.app.util;

import android.util.Log;

import com.briratec.sdk.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoUtil {

    public static final String TAG = "DeviceInfoUtil";

    public static JSONObject buildDeviceInfoJSON(DeviceInfo deviceInfo, String uniqueDeviceID, int mfrID, int vendorID) throws JSONException{
        // Stays null, and is returned as null, when the hardware info is absent.
        JSONObject deviceInfoObject = null;


        if(deviceInfo.getHwInfo()!=null) {
            deviceInfoObject = new JSONObject();
            deviceInfoObject.put("battery level", deviceInfo.getBatteryPercent());
            deviceInfoObject.put("space free", deviceInfo.getMemAvail());
            deviceInfoObject.put("file free", deviceInfo.getFileWritesAvail());
            deviceInfoObject.put("screenOn Count", deviceInfo.getScreenOnCount());
            deviceInfoObject.put("mcu-sw-ver", deviceInfo.getMcuSW());

            deviceInfoObject.put("dev-id-16B", deviceInfo.getSerialNum());
            deviceInfoObject.put("dev-id-20B", uniqueDeviceID);

            deviceInfoObject.put("mfr-id", mfrID);
            deviceInfoObject.put("vendor-id", vendorID);
            deviceInfoObject.put("api-ver", deviceInfo.getApiVer());

            deviceInfoObject.put("timezone", deviceInfo.getTimezone());
            // UTC time in "yyyy-MM-dd HH:mm:ss" form.
            deviceInfoObject.put("timestamp", DateUtil.getCurrentTimeUTC());

            deviceInfoObject.put("reset count", deviceInfo.getResetCount());
            // These parses come last, so a failure throws away the object with everything already
            // added to it, and no partial report is returned.
            try {
                deviceInfoObject.put("mcu-hw-ver", Integer.parseInt(deviceInfo.getMcuHW()));
                // Integer.decode also accepts hex and octal prefixes, so "0x1A" gives 26 and "010"
                // gives 8, while parseInt takes plain decimal only.
                deviceInfoObject.put("mcu-hw-info", Integer.decode(deviceInfo.getHwInfo()).intValue());

                deviceInfoObject.put("radio-hw-ver", Integer.parseInt(deviceInfo.getRadioHW()));
                deviceInfoObject.put("radio-sw-ver", Integer.parseInt(deviceInfo.getRadioSW()));
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
                deviceInfoObject = null;
            }
        }

        return deviceInfoObject;
    }


}
