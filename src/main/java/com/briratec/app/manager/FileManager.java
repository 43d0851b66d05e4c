/*
 * Manages files in the app's private files directory and per-file boolean "has new file" flags in
 * the preferences file named by SharedPrefsConstants.USER, through one lazily created shared
 * instance. Writes run on an AsyncTask and finish with ProgressListener.onProgress(DONE) or
 * onError(FAILED); reads run synchronously. The OTA helpers map a file name to a
 * PeripheralUtil.Device by comparing it with each device's file-name string resource, so that the
 * matching flag can be cleared once an update finishes.
 */
package com.briratec.app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.briratec.app.constants.SharedPrefsConstants;
import com.briratec.app.util.PeripheralUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.apache.commons.io.FileUtils;

public class FileManager {
    public static final String BUNDLE_FILENAME = "bundle_filename";
    public static final String BUNDLE_VERSION = "bundle_version";
    public static final String BUNDLE_HAS_UPDATE = "bundle_has_update";

    private final String TAG = "Briratec_FileManager";
    /**
     * Opened in private mode from the file named by SharedPrefsConstants.USER; every flag below is
     * a boolean stored under a file name used as the key.
     */
    private final SharedPreferences mPrefs;
    /**
     * Set by setCurrentOTAFile and cleared by setOTAFileFinished; null when the name matched no
     * device.
     */
    private PeripheralUtil.Device currentOTAFile = null;

    /**
     * The status codes are all negative and are passed as the double argument of the two
     * callbacks.
     */
    public static interface ProgressListener {
        public final static double DONE = -1.0;
        public final static double FAILED = -2.0;
        public final static double ERROR = -4.0;
        public final static double NO_FILE = -5.0;
        public final static double NO_SPACE = -6.0;

        void onProgress(double d);

        void onError(double d);
    }

    private final Context context;

    private FileManager(Context context) {
        this.context = context;
        this.mPrefs = context.getSharedPreferences(SharedPrefsConstants.USER,
                Context.MODE_PRIVATE);
    }

    private static FileManager _instance;

    /**
     * The first non-null context creates the instance and is kept for good; later contexts are
     * ignored. null comes back only when no instance exists yet and the context given is null.
     */
    public static FileManager getInstance(Context context) {

        if (_instance == null) {
            if (context == null) return null;
            else _instance = new FileManager(context);
        }

        return _instance;

    }

    public void setCurrentOTAFile(String filename) {
        // Becomes null when no Device's file-name resource equals the given name.
        currentOTAFile = getDeviceByFileName(filename);
    }

    public void setOTAFileFinished() {
        if (currentOTAFile != null) {
            // Clears the new-file flag stored under the device's resolved file name, then forgets
            // the device.
            mPrefs.edit().putBoolean(context.getString(currentOTAFile.getFileNameId()), false).apply();
            currentOTAFile = null;
        } else {
            // With no current device, a flag under the key "temp" is written instead.
            mPrefs.edit().putBoolean("temp", false).apply();
        }
    }

    public boolean hasNewFile(String fileName) {
        // Missing keys read as false, so a file never flagged counts as having no new file.
        return mPrefs != null && mPrefs.getBoolean(fileName, false);
    }

    public void setHasNewFile(String fileName) {
        mPrefs.edit().putBoolean(fileName, true).apply();
    }

    public void setDoesntHaveNewFile(String fileName) {
        mPrefs.edit().putBoolean(fileName, false).apply();
    }

    /**
     * Resolves each Device's string resource and returns the first one equal to fileName, or null
     * when none matches.
     */
    public PeripheralUtil.Device getDeviceByFileName(String fileName) {
        for (PeripheralUtil.Device device : PeripheralUtil.Device.values()) {
            if (context.getString(device.getFileNameId()).equals(fileName)) {
                return device;
            }
        }
        return null;
    }

    public boolean fileExists(String filename) {

        // Looks only in the app's internal files directory; the file name is relative to it.
        File file = new File(context.getFilesDir(), filename);

        return file.exists();

    }

    /**
     * @param objectToWrite accepts any serializable object
     * @param filename      the name of the file to which the object needs to be written
     * @throws IOException
     */
    public void overWriteToFile(final Object objectToWrite, final ProgressListener progressListener, final String filename) throws IOException {

        //convert to a byte[] and pass it on
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Uses Java serialization, so a non-Serializable object throws NotSerializableException
        // here, synchronously and before any task starts.
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(objectToWrite);

        // From this point on, the serialized bytes follow the same asynchronous path as a raw byte
        // array.
        overWriteToFile(b.toByteArray(), progressListener, filename);

    }

    /**
     * @param objectToWrite accepts any byte array
     * @param filename      the name of the file to which the object needs to be written
     */
    public void overWriteToFile(final byte[] objectToWrite, final ProgressListener progressListener, final String filename) {

        //this will write to disk async. Make sure the progressListener is implemented if we care.
        new AsyncTask<String, Double, Boolean>() {

            // Runs off the main thread; the file name arrives as the only execute() parameter.
            protected Boolean doInBackground(String... params) {
                boolean result;
                //if the fileBytes is sending a null object to write to disk then assume something has occurred that should be handled

                if (objectToWrite == null) {
                    // A null array counts as a failed write, so the listener receives
                    // onError(FAILED).
                    result = false;
                } else {
                    final String filename = params[0];
                    final File file = new File(context.getFilesDir(), filename);
                    // Any previous file is deleted first so that the write replaces it completely;
                    // the delete result is not checked.
                    if (file.exists()) file.delete();
                    try {

                        Log.i("file", "writing file with " + objectToWrite.length + " bytes");
                        FileOutputStream fos = new FileOutputStream(file);

                        // The finally block closes the stream even when the write throws, and the
                        // IOException is still caught below.
                        try {
                            fos.write(objectToWrite);
                        } finally {
                            fos.close();
                        }


                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        // Any I/O error makes the task result false, which onPostExecute turns
                        // into FAILED.
                        return false;
                    }
                    result = true;
                }
                return result;

            }


            // Expects ERROR in the first slot with the real code in the second; any other first
            // value goes to onProgress as is.
            protected void onProgressUpdate(Double... progress) {
                if (progressListener != null) {
                    if (progress[0] == ProgressListener.ERROR) {
                        progressListener.onError(progress[1]);
                    } else {
                        progressListener.onProgress(progress[0]);
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (progressListener != null) {
                    if (result) {
                        progressListener.onProgress(ProgressListener.DONE);
                    } else {
                        progressListener.onError(ProgressListener.FAILED);
                    }
                }

            }


        }.execute(filename);
    }

    /**
     * @return the file's bytes, or null if reading failed and a progressListener was given
     */
    public byte[] readFromFile(final ProgressListener progressListener, final boolean clearFile, final String filename) {
        byte[] cached = null;

        File file = new File(context.getFilesDir(), filename);
        byte[] empty = new byte[0];
        byte[] fileBytes = empty;
        // fileBytes starts as an empty array, so an error without a listener falls through and
        // returns length 0 rather than null.
        try {
            fileBytes = FileUtils.readFileToByteArray(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            if (progressListener != null) {
                progressListener.onError(ProgressListener.NO_FILE);
                return cached;
            }
        } catch (IOException e) {

            Log.e(TAG, e.getMessage(), e);
            if (progressListener != null) {
                progressListener.onError(ProgressListener.FAILED);
                return cached;
            }
        }

        cached = fileBytes;
        // Deletion happens only after the bytes are in memory, so clearing never loses the data
        // being returned.
        if (clearFile) {
            file.delete();
        }

        return cached;
    }
}
