// Stand-in for the Facebook SDK's set-up: logs its set-up; sign-in is played from a test identity (see LoginManager).
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    /** Java system property holding the /me JSON of the test identity; unset means every login is cancelled. */
    public static final String IDENTITY_PROPERTY = "briratec.facebook_identity";

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize for " + context.getPackageName());
    }
}
