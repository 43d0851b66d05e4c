/*
 * Concrete IntentService that runs BaseRESTService requests unchanged; it only supplies the name
 * "PublicRESTService", used as the worker name and log tag.
 */
package com.briratec.app.services;

import android.os.Binder;
import android.os.IBinder;

public class PublicRESTService extends BaseRESTService
{
    private static final String TAG = "PublicRESTService";

    private final IBinder mBinder = new PublicRESTBinder();

    public PublicRESTService ()
    {
        super(TAG);
    }

    @Override protected String getTag() { return TAG; }

    public class PublicRESTBinder extends Binder
    {
        PublicRESTService getService()
        {
            return PublicRESTService.this;
        }
    }
}
