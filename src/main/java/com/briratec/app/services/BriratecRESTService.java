/*
 * Adds an Authorization header and the app's package name to each request intent, then hands the
 * intent to the base service's handling. onHandleIntent calls addAuthHeaderToIntent first, so the
 * base class sees the updated headerValues extra. If the intent lacks what the header needs, the
 * exception is logged and sent to Crashlytics, and the request still proceeds without the added
 * headers. Bound clients in the same process get this service instance through the binder.
 */
package com.briratec.app.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.exceptions.BriratecUnexpectedCodePathException;
import com.briratec.app.model.User;
import com.briratec.app.util.AuthorizationHeaderUtil;

public class BriratecRESTService extends BaseRESTService {

	private static final String TAG = "BriratecRESTService";

    public BriratecRESTService() {
        super(TAG);
    }

    /**
     * Returned from every onBind; its getService is package-private, so only callers in this
     * package can reach the service instance through it.
     */
    private final IBinder mBinder = new NewBriratecRestBinder();

    public class NewBriratecRestBinder extends Binder {
        BriratecRESTService getService() {
            return BriratecRESTService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

	@Override
	protected void onHandleIntent(Intent intent) {		
		try {
			// Must run before super.onHandleIntent so the base class reads the new headerValues.
			// On a throw, headerValues stays as the caller set it.
			addAuthHeaderToIntent(this, getTag(), intent);
		} catch (BriratecUnexpectedCodePathException e) {
			Crashlytics.getInstance().core.logException(e);
            Log.e(getTag(), "unexpected path", e);
		}
        super.onHandleIntent(intent);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	/**
	 * A null requestContentType is accepted only for GET, where it is treated as STRING.
	 * BYTE_ARRAY always needs a user, and STRING needs one unless appAuthRequest is true. Any
	 * other content type gets no Authorization header, only appBundleId.
	 */
	static void addAuthHeaderToIntent(Context context, String logTag, Intent intent) throws BriratecUnexpectedCodePathException  {			
		
		ContentType requestContentType = (ContentType) intent.getSerializableExtra("requestContentType");
		if (requestContentType == null) {
			if (RequestType.GET.equals(intent.getSerializableExtra("requestType"))) {
				requestContentType = ContentType.STRING;
			} else {
				throw new BriratecUnexpectedCodePathException("no INTENT_REQUEST_CONTENT_TYPE");
			}
		}
		
		boolean appAuthRequest = intent.getBooleanExtra("appAuthRequest", false);
		String authHeader = null;
        User user = (User) intent.getSerializableExtra("user");
        
		switch (requestContentType) {
			case BYTE_ARRAY:{
                byte[] body = intent.getByteArrayExtra("requestBody");
				if (user == null) {
					Log.e(logTag, "No user object available.  Stop.");
					throw new BriratecUnexpectedCodePathException("no INTENT_USER");
				} else {
                    String subject = String.valueOf(user.getBriratecUserId());
                    long accessDate = user.getExpires();
                    String accessToken = user.getUserAccessToken();
                    authHeader = AuthorizationHeaderUtil.getByteAuthorizationHeader(subject, accessDate, accessToken, body);
				}								
				break;
			}
			case STRING:{
				String body = intent.getStringExtra("requestBody");
				if (appAuthRequest) {
            		// App-level requests build the header from the body alone, with a null subject
            		// and token and a zero expiry.
            		authHeader = AuthorizationHeaderUtil.getAuthorizationHeader(true, null, 0L, null, body);
				} else {
					if (user == null) {
						Log.e(logTag, "No user object available.  Stop.");
						throw new BriratecUnexpectedCodePathException("no INTENT_USER or IntentConstants.APP_AUTH_REQUEST");
					} else {
 	                   authHeader = AuthorizationHeaderUtil.getAuthorizationHeader(false, String.valueOf(user.getBriratecUserId()), user.getExpires(), user.getUserAccessToken(), body);
                   }
				}	
				break;
			}
			default:
				break;
		}

		// Header values supplied by the caller are kept; Authorization and appBundleId replace any
		// entries with the same names.
		ContentValues headerValues = (ContentValues) intent.getParcelableExtra("headerValues");
		if (headerValues == null) {
			headerValues = new ContentValues();
		}
		if (authHeader != null) {
            headerValues.put("Authorization", authHeader);
        }
		headerValues.put("appBundleId", context.getPackageName());

		intent.putExtra("headerValues", headerValues);
	}
}
