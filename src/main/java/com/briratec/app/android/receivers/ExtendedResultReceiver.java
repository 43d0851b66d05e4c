package com.briratec.app.android.receivers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.exceptions.BriratecUnexpectedServerResponseException;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BaseRESTService;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.TerminateUtil;
import com.briratec.app.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

/**
 * This class is used to handle the asynchronous response from the BriratecRESTService.
 * Users of this class must implement onReceiveValidResult(...), which is called for
 * every response except the 400 responses carrying the codes 1500 and 1600; those
 * are handled within onReceiveResult(...).
 *
 */
public abstract class ExtendedResultReceiver extends ResultReceiver {
    private final Context context;
    private final boolean allowRelogin; //whether to allow this receiver to autoRelogin
    private final Handler handler; //This handler will be used to initialize the ResultReceiver again during autoReLogin
    private static final String TAG = "BriratecRESTService";
    //This intentQueue will be used to store all the intents and replay them once the user has been autoLoggedIn.
    private static final List<Intent> intentQueue = new ArrayList<>();

    /**
     * Defaults to allowing automatic relogin.
     */
    public ExtendedResultReceiver(Handler handler, Context context) {
        this(handler, context, true);
    }

    public ExtendedResultReceiver(Handler handler, Context context, boolean allowRelogin) {
        super(handler);
        this.handler = handler;
        this.context = context;
        this.allowRelogin = allowRelogin;
    }
    
    /**
     * Final so that subclasses cannot bypass the 1500/1600 handling. With a null context every
     * result is dropped and no callback runs.
     */
    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        if (context != null) {
            Intent originalIntent = resultData.getParcelable("originalIntent");
            String responseString = BaseRESTService.getResponseStringFromBundle(resultData);
            switch (resultCode) {
                case 400:
                	try {
                	    // Codes are matched as substrings anywhere in the response body, and 1500
                	    // is checked before 1600.
                	    if (responseString != null && responseString.contains(ServerConstants.EXPIRED_TOKEN)) {
                		if (this.allowRelogin) {
                		    //The code 1500 is the one the server sends when a relogin is needed.
                		    if (originalIntent != null) {
                			// With relogin allowed but no original intent, the 400 is swallowed
                			// and no callback runs.
                			autoRelogin(originalIntent);
                		    } 
                		} else {
                		    //The user is not allowed to relogin. Just logout the user
                		    Crashlytics.getInstance().core.setString("serviceUrl", originalIntent.getStringExtra("serviceUrl"));
                		    Crashlytics.getInstance().core.logException(new BriratecUnexpectedServerResponseException("trying to auto-relogin when auto-relogin is not allowed"));
                		    SharedPreferences mPrefs = context.getSharedPreferences("user", 0);
                		    SharedPreferencesUtil.removeUserFromSharedPref(mPrefs);
                		    intentQueue.clear();
                		    TerminateUtil.logoutUser(context);
                		}
                	    } else if (responseString != null && responseString.contains(ServerConstants.INVALID_TOKEN)) {
                    		Log.e("TerminateUtil", "User was kicked out by server, error code :" + responseString);
                    		Log.e("TerminateUtil","The url was: "+originalIntent.getStringExtra("serviceUrl"));
                    		User savedUser = ((User)originalIntent.getSerializableExtra("user"));
                    		if (savedUser == null) {
                        		     Log.e("TerminateUtil","the passed in user was null");
                        	    } else {
                        		Log.e("TerminateUtil", "the passed in user's name is: " + savedUser.getFirstName() + " " + savedUser.getLastName());
                                Crashlytics.getInstance().core.setString("user", savedUser.getUsername());
                                Crashlytics.getInstance().core.setLong("userId", savedUser.getBriratecUserId());
                        	    }
                    		Crashlytics.getInstance().core.setString("serviceUrl", originalIntent.getStringExtra("serviceUrl"));
                		Crashlytics.getInstance().core.logException(new BriratecUnexpectedServerResponseException("kicked out of app by service code 1600"));
                		SharedPreferences mPrefs = context.getSharedPreferences("user", 0);
                		SharedPreferencesUtil.removeUserFromSharedPref(mPrefs);
                		intentQueue.clear();
                		TerminateUtil.logoutUser(context);
                	} else {
                		onReceiveValidResult(resultCode, resultData);
                	}
                } catch (NullPointerException e) {
                    // A missing original intent ends up here. The error
                    // is only logged and onReceiveValidResult is not called.
                    Crashlytics.getInstance().core.logException(e);
                }
                break;
                default:
            	onReceiveValidResult(resultCode, resultData);
            break;
            }
        }
    }
    
    /**
     * 
     * This method is called for every result that is not handled within onReceiveResult(...). Hence, all the
     * remaining error conditions must be handled by whatever implements this method.
     * 
     * @param httpResponseCode
     * @param resultData
     */
    public abstract void onReceiveValidResult(int httpResponseCode, Bundle resultData);
    
    /**
     * This method will call the RESTService with the auth url.
     */
    private void autoRelogin(final Intent originalIntent) {
    	//Add all the intents to the intentQueue.
    	intentQueue.add(originalIntent);
        //this checks if this intent is the first intent in the intentQueue. If it is, then call auth from this method
        //if not, just return
        if (intentQueue.size() == 1) {
        	// Only the first queued intent sends a login request. Intents that fail while that
        	// request is pending are just held for replay, so at most one login is in flight.
        	OpenUDID_manager.sync(this.context);
		final SharedPreferences mPrefs = context.getSharedPreferences("user", 0);
		final User user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
		if (user == null) {
		    // With no saved user the app logs out without sending a login request.
		    intentQueue.clear();
		    TerminateUtil.logoutUser(this.context);
		} else {
		// Relogin is disabled on this receiver, so a 1500 on the login request itself logs the
		// user out instead of queueing another relogin.
		final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, this.context, false) {
		
		    @Override
		    public void onReceiveValidResult(int httpResponseCode,
			    Bundle resultData) {
			String responseString = BaseRESTService.getResponseStringFromBundle(resultData);
		        // Any non-200 result, or a 200 with no body, counts as a failed relogin.
		        if (responseString != null && httpResponseCode == 200) {
		            final String StringRes = responseString;
            		Log.i(TAG, "auto relogin response received in signin");
		
            try {
                JSONObject responseJSON = new JSONObject(StringRes);
                UserUtil.updateUser(mPrefs, user, responseJSON);
            } catch (JSONException e) {
                // A malformed body is only logged. The queued intents are still replayed with the
                // saved user.
                Crashlytics.getInstance().core.logException(e);
            }
            //Replay all intents in the intentQueue
            for (Intent intent : intentQueue) {
            	// Each replayed request carries the saved user, replacing any user extra it
            	// already had.
            	intent.putExtra("user", user);
        		context.startService(intent);
        	}
        	//clean the intentQueue
        	intentQueue.clear();
		        } else {             
            		Log.i("TerminateUtil","User was kicked out during auto-relogin");
            		Log.i("TerminateUtil","The url was: "+originalIntent.getStringExtra("serviceUrl"));
            		Log.i("TerminateUtil","the saved user's name is: " + user.getFirstName() + " " + user.getLastName());
			// The queued requests are discarded and never replayed.
			TerminateUtil.logoutUser(context);
		        
            //Cleanup all the intents here
		        intentQueue.clear();
		        }
		    }
		};
		// The login request sends the current date in an activityDate header.
		ContentValues headerMap = new ContentValues();
	    String activityDate = DateUtil.getCurrentDateAsString();
	    headerMap.put("activityDate", activityDate);
		
		String postBody = HttpRequestUtil.constructUser(mPrefs, context);
	    	Intent intent = BriratecRESTService.buildPostIntent(context, BriratecRESTService.class, user, RootUrl.getInstance().getUrlFromMap("post_login_auth"), postBody, resultReceiver, headerMap);
	    	intent.putExtra("appAuthRequest", true);
	    	context.startService(intent);
        }
        }
    }
}
