// Stand-in for the JIRA Mobile Connect feedback/crash SDK: logs (android.util.Log) its set-up, sends nothing.
package com.atlassian.jconnect.droid;

import android.app.Application;
import android.util.Log;

public class Api {

    public static void init(Application application) {
        Log.i("jconnect", "init for " + application.getPackageName());
    }
}
