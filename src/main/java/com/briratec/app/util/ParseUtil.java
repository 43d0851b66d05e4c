package com.briratec.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.briratec.app.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utilities for dealing with Parse library
 */
public class ParseUtil {

    private static final String TAG = "ParseUtil";

    private static final String KEY_PEBBLE_ID = "Pebble_ID";

    /** the key for parse objects stored in Parse.com for file data */
    private static final String KEY_DATA = "Data";

    /** the key for parse objects stored in Parse.com for the size of the file */
    private static final String KEY_FILE_SIZE = "File_Size";

    private static final Map<String,String> dataFileObjectIds = new HashMap<String, String>();

    public interface OnSaveListener {
        /**
         * Invoked when the file is done saving
         * @param fileName the name of the file
         */
        public void onSave(String fileName);
    }

    /**
     * Write contents to a file in android internal storage and then upload to a ParseFile and store in a ParseObject
     * immediately
     * @param context the context
     * @param objectName the name of the object
     * @param fileContent the contents of the file to store in internal storage
     * @param filename the name of the file for internal storage
     * @param additionalData Optional additional data for the parse object
     * @param parseDataKey the key name for parse object value
     */
    public static void postParseFileImmediately(final Context context, final String objectName,
                                                String fileContent, final String filename,
                                                Map<String,Object> additionalData, String parseDataKey) {

        // save string to file
        InternalStorageUtil.storeStringToFile(context, filename, fileContent);

        // upload file to parse and delete the local file once saved
        postParseFile(context, filename, objectName, new OnSaveListener() {
            @Override
            public void onSave(String filename) {
                deleteFile(context, filename);
            }
        }, additionalData, parseDataKey);
    }

    public static void postParseFileImmediately(final Context context, final String objectName,
                                                String fileContent) {

        postParseFileImmediately(context, objectName, fileContent, objectName,
                new HashMap<String, Object>(), KEY_DATA);
    }

    /**
     * Upload a file to Parse
     * @param context the context for use with the Parse and InternalStorage
     * @param fileName name of file in internal storage
     * @param objectName name of the object to create in the Parse data store
     * @param listener A listener that is executed when the file is saved successfully
     * @param additionalData additional data to throw into the parse object
     * @param parseDataKey the key for the parse data
     */
    public static void postParseFile(final Context context, final String fileName,
                                     final String objectName, final OnSaveListener listener,
                                     final Map<String,Object> additionalData,
                                     final String parseDataKey) {

        Log.d(TAG, "Posting parse file " + objectName + " from " + fileName);

        // get the contents of the file
        String parseDataString = InternalStorageUtil.stringFromFile(context, fileName);

        // create the parse file
        final ParseFile dataFile = new ParseFile(fileName, parseDataString.getBytes());
        // only create a new object if no object id is known for this file
        if(!dataFileObjectIds.containsKey(fileName)) {
        	// save the parse file
        	dataFile.saveInBackground(new SaveCallback() {
        		@Override
        		public void done(ParseException e) {
        			if(e == null) {
        				Log.d(TAG, "Parse data file " + fileName + " save done");

        				// create a ParseObject to store the ParseFile
        				final ParseObject parseDataObject = new ParseObject(objectName);

        				// directly store additional data
        				if(additionalData != null) {
        					for(String fieldname : additionalData.keySet()) {
        						parseDataObject.put(fieldname, additionalData.get(fieldname));
        					}
        				}

        				parseDataObject.put("Device", Build.DEVICE);
        				parseDataObject.put("Model", Build.MODEL);
        				parseDataObject.put("OS_Version", Build.VERSION.RELEASE);
        				parseDataObject.put("API_Level", Build.VERSION.SDK_INT);

        				// store a reference to the data file in the object
        				parseDataObject.put(parseDataKey, dataFile);

        				File sourceFile = InternalStorageUtil.getFile(context, fileName);
        				if (sourceFile.exists())
        					parseDataObject.put(KEY_FILE_SIZE, sourceFile.length());

        				// get the app version
        				try {
        					String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        					parseDataObject.put("App_Version", version);
        				} catch (PackageManager.NameNotFoundException e1) {
        					Log.e(TAG, e1.getMessage(), e1);
        				}

                        // Get the user and Pebble id's
        				SharedPreferences sharedPref = context.getSharedPreferences("user", 0);
        				User user = SharedPreferencesUtil.getUserFromSharedPref(sharedPref);

        				if(user != null) {
        					parseDataObject.put("User_ID", user.getBriratecUserId());
        					if(user.hasPebbleId()) {
        						parseDataObject.put(KEY_PEBBLE_ID, user.getPebbleId());
        					}
        				}

        				// save the parse object
        				parseDataObject.saveEventually(new SaveCallback() {
        					@Override
        					public void done(ParseException e) {
        						if(e == null) {
        							final String objectID = parseDataObject.getObjectId();
        							Log.d(TAG, "Parse Object " + objectName
        									+ " Save Done.  objectid is " + objectID);

        							dataFileObjectIds.put(fileName, objectID);
        							if(listener != null){
        								listener.onSave(fileName);
        							}
        						} else {
        							Log.e(TAG, e.getMessage());
        						}
        					}
        				});
        			} else {
        				Log.e(TAG, e.getMessage());
        			}
        		}
        	});
        } else {
        	Log.d(TAG,"already have object id");
        	// query to get the object from the ID and add the file to it.
        	ParseQuery<ParseObject> pq = ParseQuery.getQuery(objectName);
        	pq.getInBackground(dataFileObjectIds.get(fileName), new GetCallback<ParseObject>(){
        		@Override
        		public void done(final ParseObject parseDataObject, ParseException e) {
        			if(e == null){
        				Log.d(TAG,"Retrieved Parse object from ObjectID");
        				// store a reference to the data file in the object
        				parseDataObject.put(parseDataKey, dataFile);

        				File sourceFile = InternalStorageUtil.getFile(context, fileName);
        				if (sourceFile.exists())
        					parseDataObject.put(KEY_FILE_SIZE, sourceFile.length());

        				// add in the pebble id if required
        				if(!parseDataObject.containsKey(KEY_PEBBLE_ID)){
        					SharedPreferences sharedPref = context.getSharedPreferences("user", 0);
        					// Get the user and Pebble id's
        					User user = SharedPreferencesUtil.getUserFromSharedPref(sharedPref);
        					if(user != null && user.hasPebbleId())
        						parseDataObject.put(KEY_PEBBLE_ID, user.getPebbleId());
        				}

        				// save the parse object
        				parseDataObject.saveEventually(new SaveCallback() {
        					@Override
        					public void done(ParseException e) {
        						if(e == null) {
        							Log.d(TAG, "Parse data file successfully updated");
        							if(listener != null){
        								listener.onSave(fileName);
        							}
        						} else {
        							Log.e(TAG, e.getMessage());
        						}
        					}
        				});
        			} else{
        				Log.e(TAG, e.getMessage());
        			}
        		}
        	});
        }
    }

    public static void postParseFile(final Context context, final String fileName,
                                     final String objectName, final OnSaveListener listener) {
        postParseFile(context, fileName, objectName, listener, new HashMap<String,Object>(), KEY_DATA);
    }

    /**
     * Removes this file using it's reference from
     * the hash-map. It will still exist in local storage
     * until it is deleted.
     * @param fileName the name of the file to forget about.
     */
    public static void forgetFile(String fileName){
    	Log.d(TAG,"Forgetting file " + fileName);
    	dataFileObjectIds.remove(fileName);
    }

    /**
     * Removes a file from internal storage
     * @param context the context
     * @param fileName the name of the file to remove
     */
    public static void deleteFile(Context context, String fileName) {
        Log.d(TAG, "deleting file " + fileName);
        boolean status = InternalStorageUtil.deleteFile(context, fileName);
        if(!status) {
            Log.e(TAG, "Delete of file " + fileName + " failed");
        } else {
            Log.d(TAG, "File " + fileName + " deleted");
            // remove the file from the map
            dataFileObjectIds.remove(fileName);
        }
    }

    /**
     * This method removes duplicate ParseObjects from a list
     * @param allObjects all of the objects in the list
     * @return list without duplicates
     */
    public static List<ParseObject> removeDuplicates(List<ParseObject> allObjects) {

        List<ParseObject> uniqueObjects = new ArrayList<ParseObject>();
        Set<Long> startTimes = new HashSet<Long>();

        // iterate through all objects
        for(ParseObject object : allObjects) {
            long startTime = object.getLong("startTime");
            if(!startTimes.contains(startTime)) {
                startTimes.add(startTime);
                uniqueObjects.add(object);
            }
        }

        return uniqueObjects;
    }
}
