/*
 * Asks the server for a firmware file that matches the connected device's MCU software version and
 * writes the returned bytes to app storage. updateFirmwareFile posts a JSON request through
 * BriratecRESTService and receives the reply in an ExtendedResultReceiver. HTTP 200 reports the
 * search as successful and starts an asynchronous write through FileManager, whose DONE callback
 * sets the file's new-file flag and then calls onFirmwareUpdateReady. HTTP 203 clears that flag,
 * and every other code reports that no update was found.
 */
package com.briratec.app.firmware;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.exceptions.BriratecUnexpectedCodePathException;
import com.briratec.app.manager.FileManager;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BaseRESTService;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.sdk.DeviceInfo;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirmwareUpdateUtil {

    private static final String TAG = "FirmwareUpdateUtil";

    public static void updateFirmwareFile(final Context context, final FirmwareUpdateListener firmwareUpdateListener, final User user, final String fileName, final int nameId, DeviceInfo connectedDeviceInfo) {
        Log.d(TAG, "Checking if new firmware update file available");
        // Without device info there is no version to send, so the search is reported as
        // unsuccessful straight away and no request is made.
        if (connectedDeviceInfo == null) {
            firmwareUpdateListener.onFirmwareSearchComplete(false, nameId);
            return;
        }
        // The MCU software version is what gets sent as fileVersion in the request body.
        String version = connectedDeviceInfo.getMcuSW();
        final FileManager fileManager = FileManager.getInstance(context);
        // FileManager.getInstance returns null only when no instance exists yet and the context is
        // null; this path returns without calling the listener, so the caller gets no completion
        // callback.
        if (fileManager == null) {
            Crashlytics.getInstance().core.logException(new BriratecUnexpectedCodePathException("FileManager is null (which means the context is null.)"));
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this method has to run on a
        // thread that has one (for example the main thread) for the result to be delivered.
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle bundle) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK: {
                        // The search is reported as successful before the file is written; the
                        // ready callback follows only once the write finishes, so a single attempt
                        // can report true here and then false from onError.
                        firmwareUpdateListener.onFirmwareSearchComplete(true, nameId);
                        FileManager.ProgressListener progressListener = new FileManager.ProgressListener() {
                            @Override
                            public void onProgress(double v) {
                                // overWriteToFile reports DONE from onPostExecute only after a
                                // successful write. The flag is set before the listener runs, so
                                // hasNewFile(fileName) already returns true inside
                                // onFirmwareUpdateReady.
                                if (v == DONE) {
                                    Log.d(TAG, "Firmware update file saved successfully");
                                    fileManager.setHasNewFile(fileName);
                                    firmwareUpdateListener.onFirmwareUpdateReady(fileName, nameId);
                                }
                            }

                            @Override
                            public void onError(double v) {
                                Log.e(TAG, "Error saving firmware update file");
                                // A failed write (FAILED) turns the earlier successful search
                                // result into a failure for the listener.
                                firmwareUpdateListener.onFirmwareSearchComplete(false, nameId);
                            }
                        };
                        // If the bundle has no bytes under this key, the array is null; the write
                        // task then returns false, which leads to onError and an unsuccessful
                        // search.
                        byte[] byteArray = bundle.getByteArray("response_byte_array");
                        fileManager.overWriteToFile(byteArray, progressListener, fileName);
                        break;
                    }
                    // The server signals "no newer file" with HTTP 203 (non-authoritative
                    // information), so the stored new-file flag for this file name is cleared as
                    // well.
                    case HttpURLConnection.HTTP_NOT_AUTHORITATIVE: {
                        Log.d(TAG, "No new firmware updates available");
                        firmwareUpdateListener.onFirmwareSearchComplete(false, nameId);
                        fileManager.setDoesntHaveNewFile(fileName);
                        break;
                    }
                    default: {
                        firmwareUpdateListener.onFirmwareSearchComplete(false, nameId);
                        Log.e(TAG, "error in downloading update code:" + resultCode);
                        break;
                    }
                }
            }
        };
        // Produces a body such as {"fileVersion":"<mcu version>","fileType":"<fileName>"}; HashMap
        // gives no key order, which JSON does not need.
        Map<String, String> fileArguments = new HashMap<>();
        fileArguments.put("fileVersion", version);
        fileArguments.put("fileType", fileName);

        String jsonContent = new JSONObject(fileArguments).toString();

        // The endpoint is resolved from the root URL map by its key. The request body is sent as a
        // string and the response is asked for as a byte array, which is why HTTP 200 reads
        // response_byte_array.
        Intent mServiceIntent = BriratecRESTService.buildPostIntent(context, BriratecRESTService.class, user, RootUrl.getInstance().getUrlFromMap("post_download_OTA"), BaseRESTService.ContentType.STRING, jsonContent, resultReceiver, BaseRESTService.ContentType.BYTE_ARRAY, null);
        // The service runs the POST and reports its status code and payload back through
        // resultReceiver.
        context.startService(mServiceIntent);
    }

}
