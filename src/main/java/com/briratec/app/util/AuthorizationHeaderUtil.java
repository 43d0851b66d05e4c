package com.briratec.app.util;

import com.briratec.app.android.BuildConfig;
import com.crashlytics.android.Crashlytics;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.openudid.OpenUDID_manager;

public class AuthorizationHeaderUtil {

	public final static String BRIRATEC_API = "STRIIVAPI ";
	public final static String AUTH_VERSION = "1.0";
	public final static String COLON = ":";
	public final static String SHARED_SECRET = "YOUR_SHARED_SECRET";
	public final static String EMPTY = "";

	/**
	 * Coordinate creation of the authorization header for user requests
	 * @param appAuth if the request is an App Auth request?
	 */
	public static String getAuthorizationHeader(boolean appAuth, String userID, long uatExpires, String userAT, String jsonBody) {
		String authorization;

		if(appAuth) {
			authorization = getAppAuthorizationHeader(jsonBody);

		} else {
			authorization = getUserAuthorizationHeader(userID, uatExpires, userAT, jsonBody);
		}
		return authorization;
	}

    /**
     * Application auth is based on the OpenUDID; no header is built if there is none.
     * This auth work is done using a jsonBody, without an AT.
     */
	public static String getAppAuthorizationHeader(String jsonBody){
		String openUDID = OpenUDID_manager.getOpenUDID();
		String authorization = null;
		if(openUDID != null && !openUDID.isEmpty()) {
			String appendedHashParams = appendHashParams(openUDID, AUTH_VERSION, SHARED_SECRET, jsonBody);
			String signature = hashWithSHA1(appendedHashParams);
			authorization = BRIRATEC_API + AUTH_VERSION + COLON + openUDID + COLON + signature;
		}
		return authorization;
	}


	/**
     * Build user authorization header.
     *
	 * @param userID  user's ID
	 * @param uatExpires  expiry time of the user's access token
	 * @param userAT  user's access token
	 * @param jsonBody the request body converted to a JSON string
     */
	public static String getUserAuthorizationHeader(String userID, long uatExpires, String userAT, String jsonBody) {
		String authorization = null;
        long nowEpoch;
        if (BuildConfig.FLAVOR.equals("acerRedesign")) {
            nowEpoch= DateUtil.epochSec();
        } else {
            nowEpoch = System.currentTimeMillis();
        }

		if(userID != null && !userID.isEmpty() && (uatExpires > nowEpoch)) {
			String appendedHashParams = appendHashParams(userID, AUTH_VERSION, userAT, SHARED_SECRET, jsonBody);
			String signature = hashWithSHA1(appendedHashParams);
			authorization = BRIRATEC_API + AUTH_VERSION + COLON + userID + COLON + signature;
		}
		return authorization;
	}

	/**
     * Create the Authorization header for a request with a byte array body
     */
	public static String getByteAuthorizationHeader(String userID, long uatExpires, String userAT, byte[] byteArray) {

		String authorization = null;
        long nowEpoch = DateUtil.epochSec();
		if(userID != null && !userID.isEmpty() && (uatExpires > nowEpoch)) {
			String appendedHashParams = appendHashParams(userID, AUTH_VERSION, userAT, SHARED_SECRET);
			String signature = hashWithSHA1(appendedHashParams, byteArray);
			authorization = BRIRATEC_API + AUTH_VERSION + COLON + userID + COLON + signature;
		}
		return authorization;
	}

	/**
	 * Handy util method for concatenating variable number of params to a StringBuilder
	 * @return the string representation of the contents of the StringBuilder
	 */
	private static String appendHashParams(String... strings) {
		// replace null / empty entries with EMPTY string and append to StringBuilder
		StringBuilder appendedHashParams = new StringBuilder();
		for (String s : strings) {
			appendedHashParams.append((s == null || s.isEmpty()) ? EMPTY : s);
		}
		return appendedHashParams.toString();
	}

	/**
	 * Handy util method for hashing a given string using SHA1
	 */
	private static String hashWithSHA1(String input) {
		String hashed = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(input.getBytes("UTF-8"));
			final byte[] digest = md.digest();
			hashed = Hex.encodeHexString(digest);
		} catch (Exception exception) {

            Crashlytics.getInstance().core.logException(exception);
		}
		return hashed;
	}

	/**
	 * Handy util method for hashing a given string using SHA1, as well as passing in a byte array
	 */
	private static String hashWithSHA1(String input, byte[] byteArray) {
		String hashed = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(input.getBytes("UTF-8"));
			md.update(byteArray);
			final byte[] digest = md.digest();
			hashed = Hex.encodeHexString(digest);
		} catch (Exception exception) {

            Crashlytics.getInstance().core.logException(exception);
		}
		return hashed;
	}
}
