/*
 * Holds the account, device links, profile, motion state, daily goals and social fields of one
 * user. The JSON constructor and updateFrom merge server keys into these fields, and a key that is
 * absent or null leaves its field untouched. The JSON constructor then also builds a Profile from
 * the same object. getConvertedGoalDistance and toSDKUser read profile, so it must be set before
 * either is called.
 */
package com.briratec.app.model;

import android.util.Log;

import com.briratec.app.constants.GoalConstants;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.sdk.BriratecMilestoneGroup;
import com.briratec.sdk.BriratecUserProfile;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, or a friend as the social endpoints send it. Plain fields only: it is kept
 * in SharedPreferences as Gson JSON and passed in Bundles and Intents as a Serializable.
 */
public class User implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String TAG = User.class.getSimpleName();

	private long briratecUserId;

	private String username;

	private String password;

	private String firstName;

	private String lastName;

	private String facebookId;

	private String pebbleId;

	private String peripheralAddress;

	private String userAccessToken;

	private long expires;

	private Profile profile;

	private Motion motionState;

	private GemsData gemsData;

	/**
	 * Keyed by the server's name for each extra. updateFrom adds or replaces entries but never
	 * removes one.
	 */
	private HashMap<String, Extra> extras = new HashMap<String, Extra>();

	// daily goals; distance in km, sleep in minutes
	private long goalSteps = GoalConstants.STEPS;

	private double goalDistance = GoalConstants.KILOMETERS;

	private double goalMinutes = GoalConstants.MINUTES;

	private double goalCalories = GoalConstants.CALORIES;

	private double goalSleep = GoalConstants.SLEEP_MINUTES;

	private long goalStairs = GoalConstants.STAIRS;

	// social: today's steps, last update (epoch seconds), friend request, search status
	private int steps;

	private long lastUpdatedTimeStamp;

	/**
	 * Not read from JSON; only setRequestor changes it.
	 */
	private boolean requestor;

	private String friendStatus;

	/**
	 * Every field keeps its declared default: the goals take the GoalConstants values, extras
	 * starts as an empty map, and profile and motionState are null.
	 */
	public User()
	{

	}

	/**
	 * A minimal friend entry with only names, steps and id set. Its profile stays null, so neither
	 * getConvertedGoalDistance nor toSDKUser can be used on it.
	 */
	public User(String firstName, String lastName, int steps, long briratecUserId)
	{
		this.firstName = firstName;
		this.lastName = lastName;
		this.steps = steps;
		this.briratecUserId = briratecUserId;
	}

	public User(JSONObject rawUser) throws JSONException
	{
		// On a new object, any key missing from rawUser leaves the field at its declared default.
		updateFrom(rawUser);
		// a friend's profile screen reads its units
		profile = new Profile();
		// The profile is filled from the same top-level JSON object, not from a nested key.
		profile.updateProfile(rawUser);
	}

	/**
	 * Merges the keys present in rawUser; keys that are missing or null keep their old value.
	 */
	public void updateFrom(JSONObject rawUser) throws JSONException
	{
		// isNull is true for a missing key as well as for a JSON null, so in either case the old
		// id is kept.
		if (!rawUser.isNull("briratecUserId"))
			briratecUserId = rawUser.getLong("briratecUserId");
		// The server's email key fills username.
		username = optString(rawUser, "email", username);
		firstName = optString(rawUser, "firstName", firstName);
		lastName = optString(rawUser, "lastName", lastName);
		facebookId = optString(rawUser, "facebookId", facebookId);
		pebbleId = optString(rawUser, "pebbleId", pebbleId);
		peripheralAddress = optString(rawUser, "peripheralAddress", peripheralAddress);
		// The server's status key becomes the friend status.
		friendStatus = optString(rawUser, "status", friendStatus);
		if (!rawUser.isNull("steps"))
			steps = rawUser.getInt("steps");
		if (!rawUser.isNull("timeCounter"))
			lastUpdatedTimeStamp = rawUser.getLong("timeCounter");
		// Each entry of the extras object builds a new Extra that replaces the whole entry under
		// that key. Its values keep the types returned by get, such as String, Number, Boolean,
		// JSONObject or JSONArray.
		if (!rawUser.isNull("extras")) {
			JSONObject rawExtras = rawUser.getJSONObject("extras");
			Iterator<String> keys = rawExtras.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getJSONObject throws JSONException when an extra is not an object. Extras merged
				// before it stay merged, and later ones are not read.
				JSONObject rawExtra = rawExtras.getJSONObject(key);
				Extra extra = new Extra();
				Iterator<String> valueKeys = rawExtra.keys();
				while (valueKeys.hasNext()) {
					String valueKey = valueKeys.next();
					extra.putValue(valueKey, rawExtra.get(valueKey));
				}
				extras.put(key, extra);
			}
		}
	}

	private static String optString(JSONObject json, String key, String fallback)
	{
		// optString turns non-string values into text; for example, a number 42 comes back as
		// "42".
		return json.isNull(key) ? fallback : json.optString(key);
	}

	public long getBriratecUserId()
	{
		return briratecUserId;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getFacebookId()
	{
		return facebookId;
	}

	public void setFacebookId(String facebookId)
	{
		this.facebookId = facebookId;
	}

	public String getPebbleId()
	{
		return pebbleId;
	}

	public void setPebbleId(String pebbleId)
	{
		this.pebbleId = pebbleId;
	}

	/**
	 * An empty string counts as no id, just like null.
	 */
	public boolean hasPebbleId()
	{
		return pebbleId != null && pebbleId.length() > 0;
	}

	public String getPeripheralAddress()
	{
		return peripheralAddress;
	}

	public void setPeripheralAddress(String peripheralAddress)
	{
		this.peripheralAddress = peripheralAddress;
	}

	/**
	 * Same rule as hasPebbleId: null and empty both mean no address.
	 */
	public boolean hasPeripheralAddress()
	{
		return peripheralAddress != null && peripheralAddress.length() > 0;
	}

	public String getUserAccessToken()
	{
		return userAccessToken;
	}

	public void setUserAccessToken(String userAccessToken)
	{
		this.userAccessToken = userAccessToken;
	}

	public long getExpires()
	{
		return expires;
	}

	public void setExpires(long expires)
	{
		this.expires = expires;
	}

	public Profile getProfile()
	{
		return profile;
	}

	public void setProfile(Profile profile)
	{
		this.profile = profile;
	}

	public Motion getMotionState()
	{
		return motionState;
	}

	public void setMotionState(Motion motionState)
	{
		this.motionState = motionState;
	}

	public GemsData getGemsData()
	{
		return gemsData;
	}

	public void setGemsData(GemsData gemsData)
	{
		this.gemsData = gemsData;
	}

	/**
	 * Null when no extra was received under this key.
	 */
	public Extra getExtra(String key)
	{
		return extras.get(key);
	}

	public long getGoalSteps()
	{
		return goalSteps;
	}

	public void setGoalSteps(long goalSteps)
	{
		this.goalSteps = goalSteps;
	}

	public double getGoalDistance()
	{
		return goalDistance;
	}

	public void setGoalDistance(double goalDistance)
	{
		this.goalDistance = goalDistance;
	}

	/**
	 * The distance goal in the user's units: km for metric (0), miles otherwise.
	 */
	public double getConvertedGoalDistance()
	{
		// This dereferences profile, so it throws if profile was never set. The stored
		// goalDistance itself stays in km.
		return profile.getUnits() != 0 ? WeightsAndMeasuresUtil.convertToImperialMiles(goalDistance) : goalDistance;
	}

	public double getGoalMinutes()
	{
		return goalMinutes;
	}

	public void setGoalMinutes(double goalMinutes)
	{
		this.goalMinutes = goalMinutes;
	}

	public double getGoalCalories()
	{
		return goalCalories;
	}

	public void setGoalCalories(double goalCalories)
	{
		this.goalCalories = goalCalories;
	}

	public double getGoalSleep()
	{
		return goalSleep;
	}

	public void setGoalSleep(double goalSleep)
	{
		this.goalSleep = goalSleep;
	}

	public long getGoalStairs()
	{
		return goalStairs;
	}

	public void setGoalStairs(long goalStairs)
	{
		this.goalStairs = goalStairs;
	}

	/**
	 * The daily goals as the device takes them (distance in miles).
	 */
	public BriratecMilestoneGroup getMilestones()
	{
		// Distance is converted to miles whatever the user's unit setting, while the other goals
		// pass through unchanged.
		return new BriratecMilestoneGroup(goalSteps, WeightsAndMeasuresUtil.convertToImperialMiles(goalDistance), goalMinutes, goalCalories, goalStairs, goalSleep);
	}

	public BriratecUserProfile toSDKUser()
	{
		// Picks the SDK language from the default locale's language code, for example "fr".
		return toSDKUser(BriratecUserProfile.Language.getLanguageFromIso(Locale.getDefault().getLanguage()));
	}

	public BriratecUserProfile toSDKEnglishUser()
	{
		return toSDKUser(BriratecUserProfile.Language.BRIRATEC_LANG_ENGLISH_US);
	}

	// profile keeps cm and kg, the device takes inches and pounds
	private BriratecUserProfile toSDKUser(BriratecUserProfile.Language language)
	{
		// Example: a profile of 70 kg and 175 cm gives about 154.3 lb and 68.9 in, and the stride
		// is divided by 2.54 in the same way. profile must be set before this is called.
		return new BriratecUserProfile(briratecUserId, firstName, profile.getWeight() * 2.20462, profile.getHeight() / 2.54,
				profile.getStrideLength() / 2.54, profile.getUnits(), language);
	}

	public void logUserInfo()
	{
		Log.i(TAG, "User " + briratecUserId + " " + username + " (" + firstName + " " + lastName + "), pebbleId " + pebbleId
				+ ", peripheral " + peripheralAddress + ", token expires " + expires);
	}

	/**
	 * A friend's step count from the steps key, kept apart from motionState.
	 */
	public int getSteps()
	{
		return steps;
	}

	public void setSteps(int steps)
	{
		this.steps = steps;
	}

	public long getLastUpdatedTimeStamp()
	{
		return lastUpdatedTimeStamp;
	}

	public boolean isRequestor()
	{
		return requestor;
	}

	public void setRequestor(boolean requestor)
	{
		this.requestor = requestor;
	}

	public String getFriendStatus()
	{
		return friendStatus;
	}
}
