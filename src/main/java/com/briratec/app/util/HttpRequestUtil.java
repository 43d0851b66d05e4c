/*
 * Builds the JSON text sent as HTTP request bodies. Each method fills HashMaps, turns them into
 * org.json JSONObjects and returns the toString() result. Most bodies nest their fields under one
 * top-level key such as "user", "password" or "searchTerm", and key order follows HashMap
 * iteration, so it is not guaranteed. The user bodies share the appBundleId constant and the Wi-Fi
 * lookup in getMacAddress. The stored-user variant gets its user through SharedPreferencesUtil,
 * and the saved-land body reads a file through InternalStorageUtil.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.briratec.app.model.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestUtil {

	/**
	 * Sent as "appBundleId" in each body that the constructUser overloads and
	 * constructUserFromFacebookParams build under "user"; the profile bodies leave it out.
	 */
	public static final String appBundleId = "com.briratec.app.android";

    /**
     * Minimal credential body, shaped {"user":{"username","password","macAddress","appBundleId"}};
     * the stored-user overload delegates here.
     */
    public static String constructUser(String username, String password, Context context) {
        HashMap<String, String> userInnerMap = new HashMap<String, String>();
        HashMap<String, Object> userOuterMap = new HashMap<String, Object>();

        userInnerMap.put("username", username);
        userInnerMap.put("password", password);
        userInnerMap.put("macAddress", getMacAddress(context));
		userInnerMap.put("appBundleId", appBundleId);

        userOuterMap.put("user", new JSONObject(userInnerMap));

        return new JSONObject(userOuterMap).toString();
    }

    /**
     * Full sign-up body: the same "user" wrapper with profile, unit and clock fields added, and
     * loginMethod sent under "accountCreationMethod".
     */
    public static String constructUser(String username, String password, String firstName, String lastName,
            String birthDay, int gender, int units, double height, double weight, String pushToken, String loginMethod, Context context) {
        HashMap<String, Object> userInnerMap = new HashMap<String, Object>();
        HashMap<String, Object> userOuterMap = new HashMap<String, Object>();

        userInnerMap.put("username", username);
		userInnerMap.put("password", password);
        userInnerMap.put("birthDay", birthDay);
        userInnerMap.put("firstName", firstName);
        userInnerMap.put("lastName", lastName);
		userInnerMap.put("accountCreationMethod", loginMethod);
        userInnerMap.put("gender", gender);
        userInnerMap.put("height", height);
        userInnerMap.put("weight", weight);
        // Stride is derived rather than passed in: 0.414 times height, in whatever unit height
        // uses, so a height of 170 sends about 70.38.
        userInnerMap.put("strideLength", 0.414 * height);
        userInnerMap.put("units", units);
		// Offset of the default time zone at this instant, so daylight saving is included; toHours
		// truncates toward zero, so +5:30 (19,800,000 ms) sends 5 and -3:30 sends -3.
		long timeZoneOffsetMillis = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		userInnerMap.put("timeZoneOffset", TimeUnit.MILLISECONDS.toHours(timeZoneOffsetMillis));
		// The two clock fields differ in unit: deviceUTCTime is epoch milliseconds and appUTCTime
		// is epoch seconds, so 1,234,567 ms sends 1234567 and 1234.
		userInnerMap.put("deviceUTCTime", System.currentTimeMillis());
		userInnerMap.put("appUTCTime", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
		userInnerMap.put("appBundleId", appBundleId);
        userInnerMap.put("macAddress", getMacAddress(context));

        userOuterMap.put("user", new JSONObject(userInnerMap));

        return new JSONObject(userOuterMap).toString();
    }

    /**
     * Builds the user request body from the user stored in shared preferences.
     *
     * @param mPrefs
     * @param context
     * @return the request body, or null if no user is stored
     */
    public static String constructUser(SharedPreferences mPrefs, Context context) {
        User user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
        if (user != null){
        	// Only the stored username and password are used; other stored user fields are
        	// ignored.
        	return HttpRequestUtil.constructUser(user.getUsername(), 
                    user.getPassword(), context);
        }
        return null;    
    }
	
	/**
	 * Sends {"emails":[...]} with the list order kept; an empty list gives an empty array.
	 */
	public static String buildReqBodySearchUserByEmail(List<String> emails){
		JSONArray emailJson = new JSONArray(emails);
		HashMap<String, JSONArray> hashMap = new HashMap<String, JSONArray>();
		hashMap.put("emails", emailJson);
		return new JSONObject(hashMap).toString();
	}
	
	public static String buildReqBodySearchUserByName(String name){
		
		HashMap<String,String> searchTerm = new HashMap<String,String>();;
		HashMap<String,Object> jsonReq = new HashMap<String,Object>();
		searchTerm.put("name", name);
		jsonReq.put("searchTerm", new JSONObject(searchTerm));
		return new JSONObject(jsonReq).toString();
		
	}
    
    /**
     * Construct user
     * @param u
     * @param facebookUserAccessToken
     * @param context
     * @return
     */
    public static String constructUserFromFacebookParams(User u,
    		String facebookUserAccessToken, Context context) {

        // Three maps because the social-login ID and access token sit in their own nested object
        // inside "user", two levels below the top.
        HashMap<String, Object> userInnerMap = new HashMap<String, Object>();
        HashMap<String, Object> userOuterMap = new HashMap<String, Object>();
        HashMap<String, String> facebookInnerMap = new HashMap<String, String>();

        userInnerMap.put("username", u.getUsername());
        userInnerMap.put("firstName", u.getFirstName());
        userInnerMap.put("lastName", u.getLastName());
        // u.getProfile() must be non-null, since gender and birthday are read from it;
        // accountCreationMethod is fixed for this path.
        userInnerMap.put("gender", u.getProfile().getGender());
        userInnerMap.put("birthDay", u.getProfile().getBirthday());
		userInnerMap.put("accountCreationMethod", "FACEBOOK");
        userInnerMap.put("macAddress", getMacAddress(context));
		userInnerMap.put("appBundleId", appBundleId);

        facebookInnerMap.put("facebookId", u.getFacebookId());
        facebookInnerMap.put("facebookUserAccessToken", facebookUserAccessToken);
        userInnerMap.put("facebook", new JSONObject(facebookInnerMap));

        userOuterMap.put("user", new JSONObject(userInnerMap));

        return new JSONObject(userOuterMap).toString();
    }

    /**
     * Profile update body; unlike the sign-up body, strideLength is taken as given rather than
     * derived from height, and today's date is added.
     */
    public static String constructProfile(double height, double weight, double strideLength, int units){
        HashMap<String, Object> userInnerMap = new HashMap<String, Object>();
        HashMap<String, Object> userOuterMap = new HashMap<String, Object>();
        
        userInnerMap.put("height", height);
        userInnerMap.put("weight", weight);
		userInnerMap.put("units", units);
        
        // Today's date in the device's default time zone; Locale.US keeps the digits ASCII
        // whatever the user's locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US);
        String todayDate = sdf.format(new Date());
        userInnerMap.put("date", todayDate);
        
        userInnerMap.put("strideLength", strideLength);
        
        userOuterMap.put("user", new JSONObject(userInnerMap));
        return new JSONObject(userOuterMap).toString();
    }

	public static String constructProfile(HashMap<Object, Object> profileChanges){
		return profileJSON(profileChanges).toString();
	}

	/**
	 * Puts "date" into the caller's map itself, so the map keeps that entry after the call and any
	 * "date" already there is replaced with today's date.
	 */
	public static JSONObject profileJSON(HashMap<Object, Object> profileChanges){
		HashMap<String, Object> userOuterMap = new HashMap<String, Object>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		String todayDate = sdf.format(new Date());
		profileChanges.put("date", todayDate);
		userOuterMap.put("user", new JSONObject(profileChanges));
		return new JSONObject(userOuterMap);
	}

	public static String constructPasswordChange(String oldPassword, String newPassword){
        HashMap<String, Object> innerMap = new HashMap<String, Object>();
        HashMap<String, Object> outerMap = new HashMap<String, Object>();

		innerMap.put("oldPassword", oldPassword);
		innerMap.put("newPassword", newPassword);

		outerMap.put("password", new JSONObject(innerMap));

		return new JSONObject(outerMap).toString();

	}

	/**
	 * Queried again on every call through the given context's Wi-Fi service.
	 */
	private static String getMacAddress(Context context){
		WifiManager wifiMan = (WifiManager) context.getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifInf = wifiMan.getConnectionInfo();

		System.out.println("mac address = " + wifInf.getMacAddress());

		return wifInf.getMacAddress();
	}

	/**
	 * Wraps the saved land JSON under "myland". A missing file makes stringFromFile return "", the
	 * JSONObject parse then throws, the error is only printed, and the method returns "{}";
	 * unparsable content ends the same way.
	 */
	public static String contructMyLandSave(Context context){
		String mylandJSON = InternalStorageUtil.stringFromFile(context, "mylandsave.json");
		HashMap<String, Object> outerMap = new HashMap<String, Object>();

		try{
			outerMap.put("myland", new JSONObject(mylandJSON));
		}catch(JSONException e){
			e.printStackTrace();
		}


		return new JSONObject(outerMap).toString();
	}

	/**
	 * Flat body with no wrapper key; encryptedToken must be non-null because it is trimmed, which
	 * strips surrounding whitespace and line breaks.
	 */
	public static String constructPebbleAuth(String pebbleId, String authVersion, String encryptedToken){
		HashMap<String, Object> outerMap = new HashMap<String, Object>();

		outerMap.put("pebbleId", pebbleId);
		outerMap.put("authVersion", authVersion);
		outerMap.put("encryptedToken", encryptedToken.trim());

		Log.i("INFO", "Pebble Auth JSON " + new JSONObject(outerMap).toString());

		return new JSONObject(outerMap).toString();
	}

	/**
	 * Flat body with snake_case keys; registration_time is epoch seconds by integer division, so
	 * 12,999 ms sends 12.
	 */
	public static String constructRegistratrationEmailRequest(String firstName, String lastName, String email,
															  String deviceSerial){
		HashMap<String, Object> outerMap = new HashMap<String, Object>();

		outerMap.put("first_name", firstName);
		outerMap.put("last_name", lastName);
		outerMap.put("email", email);
		outerMap.put("registration_time", System.currentTimeMillis() / 1000l);
		outerMap.put("device_serial", deviceSerial);

		Log.i("INFO", "Registration email JSON " + new JSONObject(outerMap).toString());

		return new JSONObject(outerMap).toString();
	}

}
