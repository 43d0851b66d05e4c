/*
 * Bound service that wakes every three hours on its Handler while it exists, logs, and reschedules
 * itself. onDestroy removes the pending callback, which stops the loop. Clients that bind get a
 * binder whose getService returns the running instance.
 */
package com.briratec.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class PostMilestoneDataService extends Service
{
    /**
     * In milliseconds: 3 × 60 × 60 × 1000 = 10,800,000, the delay passed to postDelayed.
     */
    public static final int THREE_HOURS = 3 * 60 * 60 * 1000;

    private final IBinder mBinder = new PostMilestoneDataBinder();
    private final Handler mHandler = new Handler();
    private final Runnable periodicTask = new Runnable()
    {
        @Override
        public void run()
        {
            Log.i("PeriodicTimerService", "Awake");
            mHandler.postDelayed(periodicTask, THREE_HOURS);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mHandler.postDelayed(periodicTask,THREE_HOURS);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mHandler.removeCallbacks(periodicTask);
    }

    public class PostMilestoneDataBinder extends Binder
    {
        PostMilestoneDataService getService()
        {
            return PostMilestoneDataService.this;
        }
    }
}
