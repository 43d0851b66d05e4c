/*
 * Holds the app's feature state in static fields: the current vendor, the device type, and an
 * on/off flag on each Feature constant. The flags come from three sources: a JSON feature set from
 * the backend, the copy of that JSON cached in shared preferences, and products bought in-app. The
 * backend path clears all flags and then applies the response, re-adding purchased features. It
 * caches the JSON only when the vendor is allowed and reports the outcome to a
 * ServiceResultListener. The cache readers only switch flags on, so features absent from the
 * stored JSON keep whatever state they already had.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.actiiv.app.android.R;
import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnabledFeaturesUtil
{
  private static final String TAG = "EnabledFeaturesUtil";


  /**
   * Each constant carries the id string the server sends as "vendor_id"; lookups compare against
   * that string, not the enum constant name.
   */
  public enum Vendor
  {
    BRIRATEC("briratec"),
    WALGREENS("walgreens"),
    THREE_PLUS("3plus"),
    THREE_SIXTY("3sixt"),
    ACER("acer"),
    SBW("sbw"),
    E3("e3"),
    THREE_PLUS_DEMO_ONE("3plus_demo_1"),
    THREE_PLUS_DEMO_TWO("3plus_demo_2"),
    DEFAULT("default");

    private final String name;

    Vendor(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }
  }

  /**
   * Process-wide current vendor, replaced by enableFeaturesFromJSONObject when a response is
   * allowed.
   */
  private static Vendor vendor = Vendor.BRIRATEC;

  public static Vendor getVendor()
  {
    return vendor;
  }

  /**
   * Exact, case-sensitive match on the vendor id; an unknown id leaves the current vendor
   * unchanged.
   */
  private static void setVendor(String vendorId)
  {
    for (Vendor vendor : Vendor.values())
    {
      if (vendor.name.equals(vendorId))
      {
        EnabledFeaturesUtil.vendor = vendor;
      }
    }
  }

  /**
   * Unlike setVendor, an unknown id is not ignored: it is reported to Crashlytics and mapped to
   * DEFAULT, e.g. "e4" gives DEFAULT while "e3" gives E3.
   */
  private static Vendor getVendorFromString(String vendorId)
  {
    for (Vendor vendor : Vendor.values())
    {
      if (vendor.name.equals(vendorId))
      {
        return vendor;
      }
    }
    Crashlytics.getInstance().core.logException(new IllegalStateException("Invalid vendor ID: " + vendorId));
    return Vendor.DEFAULT;
  }

  public enum DeviceType
  {
    /**
     * Each type pairs the server's "device_type" string with a string resource id for its display
     * name.
     */
    PLAY("play", R.string.play),
    BAND("band", R.string.band),
    TOUCH("touch", R.string.touch),
    FUSION("fusion", R.string.fusion);
    private final String name;
    private final int brandedName;

    DeviceType(String name, int brandedName)
    {
      this.name = name;
      this.brandedName = brandedName;
    }

    public String getName()
    {
      return name;
    }

    public int getBrandedName()
    {
      return brandedName;
    }
  }
  private static DeviceType deviceType = DeviceType.TOUCH;

  public static DeviceType getDeviceType()
  {
    return deviceType;
  }

  /**
   * An unrecognised type string matches no constant, so the previous device type is kept.
   */
  private static void setDeviceType(String deviceType)
  {
    for (DeviceType type : DeviceType.values())
    {
      if (type.name.equals(deviceType))
      {
        EnabledFeaturesUtil.deviceType = type;
      }
    }
  }


  /**
   * Resolves at class load to E3, because "e3" is E3's id; onNoDeviceRegistered asks the backend
   * for this vendor's features.
   */
  private static final Vendor DEFAULT_VENDOR = getVendorFromString("e3");

  /**
   * Enables the features of purchased products that are not enabled yet.
   *
   * @return the server strings of the features that were enabled
   */
  public static ArrayList<String> enableFeaturesFromPurchases()
  {
    final ArrayList<String> featuresAdded = new ArrayList<>();
    for (InAppPurchasesFragment.Product product : InAppPurchasesFragment.Product.values())
    {
      // Only flags that are currently off are switched on and recorded, so a purchased feature
      // already enabled by the server is left out of the returned list.
      if (product.isPurchased() && !product.getFeature().isEnabled)
      {
        product.getFeature().isEnabled = true;
        featuresAdded.add(product.getFeature().serverString);
      }
    }
    return featuresAdded;
  }

  public static boolean enableFeaturesFromJSONObject(Context context, JSONObject response)
      throws JSONException
  {
    boolean isVendorAllowed = true;
    // Read before the "allowed" check, so a missing "vendor_id" throws JSONException and an
    // unknown one is logged even when the vendor is not allowed.
    Vendor vendor = getVendorFromString(response.getString("vendor_id"));

    // A response without "allowed" counts as allowed; when it is false nothing is changed and
    // false is returned.
    if (response.optBoolean("allowed", true))
    {
      EnabledFeaturesUtil.vendor = vendor;
      // Falls back to "touch" when the key is absent.
      setDeviceType(response.optString("device_type", DeviceType.TOUCH.getName())); //type param

      JSONArray featureArray = response.getJSONArray("features"); // returns array of strings
      for (int i = 0; i < featureArray.length(); i++)
      {
        String featureString = featureArray.getString(i);
        // Only switches flags on; features missing from the array are not turned off here, so
        // callers that need an exact set must clear the flags first.
        EnabledFeaturesUtil.Feature.enableFeature(featureString);
      }
      AlarmUtil.setAlarmSettingsFromJSON(response);
    }
    else
    {
      isVendorAllowed = false;
    }
    return isVendorAllowed;
  }

  public static void getFeatureSetFromSharedPrefs(final Context context)
  {
    new AsyncTask<Void, Void, JSONObject>()
    {
      @Override
      protected JSONObject doInBackground(Void... voids)
      {
        // Reads the cached JSON off the main thread; the result is handed to onPostExecute on the
        // UI thread.
        String response = SharedPreferencesUtil.loadFeatures(context);
        JSONObject responseJson = null;
        try
        {
          if (response != null)
          {
            responseJson = new JSONObject(response);
          }
        }
        catch (JSONException jsonException)
        {
          // A cache that cannot be parsed is erased, so later loads do not hit the same failure.
          SharedPreferencesUtil.saveFeatures(context, null);
          Crashlytics.getInstance().core.logException(jsonException);
        }
        return responseJson;
      }

      @Override
      protected void onPostExecute(JSONObject responseJson)
      {
        if (responseJson != null)
        {
          try
          {
            // A JSONException here, such as a missing "features" array, is only logged and the
            // cached copy is kept, unlike a parse failure in doInBackground.
            EnabledFeaturesUtil.enableFeaturesFromJSONObject(context, responseJson);
            // The context is cast to BriratecMainActivity, so callers must pass that activity.
            if (context != null)
            {
              ((BriratecMainActivity) context).onUpdatedFeatureSet();
            }
          }
          catch (JSONException jsonException)
          {
            Crashlytics.getInstance().core.logException(jsonException);
          }
        }
      }
    }.execute();
  }

  /**
   * Synchronous version for callers that need flags set before continuing; it does not notify the
   * activity, and any JSONException, whether from parsing or applying, erases the cache.
   */
  public static void getFeatureSetFromSharedPrefsImmediate(Context context)
  {
    String response = SharedPreferencesUtil.loadFeatures(context);
    if (response != null)
    {
      try
      {
        enableFeaturesFromJSONObject(context, new JSONObject(response));
      }
      catch (JSONException jsonException)
      {
        SharedPreferencesUtil.saveFeatures(context, null);
        Crashlytics.getInstance().core.logException(jsonException);
      }
    }
  }

  /**
   * Grab a feature set for a registered device
   * @param serialNumber The serial number of the device
   * @param firmwareVersion The firmware version of the device, may be null
   */
  public static void getFeatureSetForSerial(Context context, User user, String serialNumber, String firmwareVersion, ServiceResultListener listener)
  {
    String urlString = RootUrl.getInstance().getUrlFromMap("get_serial");
    // The serial and version are appended unencoded, e.g. serial "ABC" and version "1.2" give
    // "?device_serial=ABC&version=1.2", so both must already be URL-safe.
    urlString += "?device_serial=" + serialNumber;
    if (firmwareVersion != null)
    {
      urlString += "&version=" + firmwareVersion;
    }
    getFeatureSetFromBackend(context, user, listener, urlString);
  }

  /**
   * Grab the feature set of a vendor
   * @param vendorId The vendor id i.e. briratec, sbw
   */
  public static void getFeatureSetForVendor(Context context, User user, String vendorId, ServiceResultListener listener)
  {
    String urlString = RootUrl.getInstance().getUrlFromMap("get_enabled_features");
    urlString += "?vendor_id=" + vendorId;
    getFeatureSetFromBackend(context, user, listener, urlString);
  }

  private static void getFeatureSetFromBackend(Context context, User user, ServiceResultListener listener, String url)
  {
    //Setup a result receiver
    Class<BriratecRESTService> c = BriratecRESTService.class;

    // new Handler() binds to the calling thread's Looper, so this method must be called from a
    // thread that has one, normally the main thread.
    ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context)
    {
      @Override
      public void onReceiveValidResult(int resultCode, Bundle resultData)
      {
        String response = ServerConstants.getResponseStringFromBundle(resultData);
        Log.d("features", resultCode + "");
        Log.d("features", "response: " + response);
        // Runs before the result code is checked, so a failed request still leaves only purchased
        // features enabled.
        Feature.disableAllFeatures();
        switch (resultCode)
        {

          case HttpURLConnection.HTTP_OK:
            // Stays false if parsing or applying throws, so the listener then hears that the
            // vendor is not visible.
            boolean isVendorAllowed = false;
            try
            {
              JSONObject responseJson = new JSONObject(response);
              isVendorAllowed = EnabledFeaturesUtil.enableFeaturesFromJSONObject(context, responseJson);
              if (isVendorAllowed)
              {
              // Only allowed responses are cached, so a disallowed vendor never replaces the
              // stored feature set.
              SharedPreferencesUtil.saveFeatures(context, responseJson.toString());
              }
            }
            catch (JSONException jsonException)
            {
              Crashlytics.getInstance().core.logException(jsonException);
            }
            finally
            {
              //Inform of visibility
              if (listener != null)
              {
                // In finally so the listener is called exactly once for a 200 response, whether or
                // not the JSON was valid.
                listener.onServiceResultReceived(resultCode, isVendorAllowed);
              }
            }
            break;
          default:
            Log.e(TAG, "failure to get feature set, http code:" + resultCode);
            if (listener != null)
            {
              listener.onServiceResultReceived(resultCode, false);
            }
            break;
        }
      }
    };

    Intent getFeatureSetService = BriratecRESTService.buildGetIntent(context, c, user, url,
            resultReceiver);
    // The REST service performs the request and delivers the HTTP code and body to resultReceiver.
    context.startService(getFeatureSetService);
  }

  public static interface ServiceResultListener
  {
    /**
     * visible is true only for a 200 response whose JSON parsed, was applied and was marked
     * allowed.
     */
    void onServiceResultReceived(int resultCode, boolean visible);
  }

  /**
   * Default case, if no serial number is grabbed apply the default vendor's feature set.
   *
   * @param context  The Current Activity
   * @param user     The currently logged in user
   * @param listener A listener that provides callbacks for the server's respond
   */
  public static void onNoDeviceRegistered(Context context, User user, ServiceResultListener listener)
  {
    getFeatureSetForVendor(context, user, DEFAULT_VENDOR.getName(), listener);
  }

  /**
   * Update this as you add to the device
   * ENUM values are currently defined to accept what is returned from the server for the various features enabled
   */
  public enum Feature
  {
    TEAM_UP("team up"),
    CHAT_TILE("chat"),
    LEADERBOARD_TILE("leaderboard"),
    FIND_FRIENDS("find friends"),
    APP_GALLERY("app gallery"),
    WALGREENS_REWARDS("walgreens rewards"),

    MYLAND("myland"),

    SMS_ALERT("sms alert"),
    INCOMING_CALL_ALERT("incoming call alert"),
    MEETING_REMINDERS("meeting reminders"),
    GENERAL_NOTIFICATIONS("general notifications"),
    MUSIC_CONTROL("music control"),

    WEATHER("weather"),

    VIBRATING_ALARM("vibrating alarm");

    //Disabled by default, updated when the server responds with the proper set of features to display
    private boolean isEnabled;
    private final String serverString;
    Feature(String serverString)
    {
      this.serverString = serverString;
      this.isEnabled = false;
    }

    public boolean isEnabled()
    {
      return isEnabled;
    }

    /**
     * Update features based on the server's response
     *
     * @param serverString The string returned from the server for the corresponding feature.
     */
    public static void enableFeature(String serverString)
    {
      for (Feature feature: Feature.values())
      {
        // Server strings are matched exactly, e.g. "chat" enables CHAT_TILE, and an unknown string
        // enables nothing.
        if (feature.serverString.equals(serverString))
        {
          feature.isEnabled = true;
        }
      }
    }

    public static void disableAllFeatures()
    {
      for (Feature feature: Feature.values())
      {
        feature.isEnabled = false;
      }
      //Re-enable the features the user has purchased
      enableFeaturesFromPurchases();
    }
  }
}
