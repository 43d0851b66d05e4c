/*
 * Hosts a Cocos2d-x game screen and links its native code to a bound background service and to a
 * REST service. On create it binds the service, registers a Messenger so the service can push
 * energy and gems updates into handleMessage, and starts a periodic task that writes land state
 * natively each minute and posts it to the server on every fifth run. Public static methods let
 * callers without an instance read energy and gems or send changes to the service. syncData chains
 * a gems post and then a land post, and reports the outcome through dataSynced.
 */
package com.briratec.app.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.briratec.app.android.handler.SafeHandler;
import com.briratec.app.android.handler.SafeHandlerListener;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.Energy;
import com.briratec.app.model.GemsData;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CCMyLandActivity extends Cocos2dxActivity implements SafeHandlerListener {
    private final static String TAG = "CCMyLandActivity";
    /**
     * Messages the service sends back to this Messenger's replyTo reach handleMessage, because
     * SafeHandler is built with this activity as its listener.
     */
    final Messenger mMessenger = new Messenger(new SafeHandler(this));
    private final Handler handler = new Handler();
    /**
     * Lets the static entry points reach the live instance; it is null before onCreate and after
     * onDestroy or leaveMyLand.
     */
    private static CCMyLandActivity currentActivity;
    /**
     * True only while a syncData chain runs; the result callbacks check it to decide whether to
     * continue the chain and report through dataSynced.
     */
    private static boolean syncingData = false;

    static {
        // The native library must be loaded before any of the native methods declared below can be
        // called.
        System.loadLibrary("game");
    }

    Context context;

    private boolean backgroundServiceBound;

    private final ServiceConnection backgroundServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            // Stored in a static field so the static senders can use it; each of them checks for
            // null because it is cleared on disconnect.
            backgroundService = new Messenger(service);
            Log.i("INFO", "Background Service Attached.");
            try {
                // Register this activity as a client of the service
                final Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
                // Setting replyTo is what lets the service answer this activity through
                // mMessenger.
                msg.replyTo = mMessenger;
                backgroundService.send(msg);

                // Ask the service for its current data
                Log.i("INFO", "requesting update from service");
                requestBackgroundServiceUpdate();

            } catch (final RemoteException e) {
                Log.e(TAG, "", e);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            backgroundService = null;
            Log.i("INFO", "Remote service Disconnected.");
        }
    };

    private static Messenger backgroundService;

    /**
     * Holds created plus earned minus consumed from the latest 1011 message, and stays 0 until one
     * arrives.
     */
    private static long availableEnergy;
    private static GemsData gemsData;

    public static final int SAVE_INTERVAL = 60 * 1000; // 1 minute
    public static final int SYNC_COUNT = 5; // Every 5 minutes
    /**
     * Counts periodic runs modulo SYNC_COUNT; with an interval of 60 s and a count of 5, a post to
     * the server happens every fifth minute.
     */
    static int syncCounter = 0;

    private final Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            writeMyLand();
            // Tracing from 0, the counter goes 1, 2, 3, 4, 0, so saveMyLandData runs on the fifth
            // tick only.
            syncCounter = (syncCounter + 1) % SYNC_COUNT;
            if (syncCounter == 0) {
                saveMyLandData();
            }
            // The task reschedules itself; stopPeriodicTask removes the pending post, which ends
            // the loop.
            handler.postDelayed(periodicTask, SAVE_INTERVAL);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Connect to background service. Use this to get Data.
        doBindBackgroundService();
        currentActivity = this;
        // Starts with an empty object so getGems and addGems have something to use before the
        // service replies.
        gemsData = new GemsData();

        // The first write happens one full interval after creation, not immediately.
        handler.postDelayed(periodicTask, SAVE_INTERVAL);
    }

    void doBindBackgroundService() {
        bindService(new Intent(this, BackgroundService.class),
                backgroundServiceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as binding is requested, so doUnbindBackgroundService unbinds at
        // most once per bind.
        backgroundServiceBound = true;
        Log.i("INFO", "MyLand Binding to service");
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case 1001:
                Log.i("INFO", "CCMyLandActivity activity data");
                break;
            case 1011:
                Log.i("INFO", "Got Energy Update");
                final Energy e = (Energy) msg.getData().getSerializable(
                        "energy");
                // For example, created 100, earned 30 and consumed 50 give 100 + 30 - 50 = 80
                // available.
                availableEnergy = e.getCreated() + e.getEarned()
                        - e.getConsumed();
                activityUpdated();
                break;
            case 1214:
                Log.i("INFO", "Got Gems Update");
                gemsData = (GemsData) msg.getData().getSerializable(
                        "gems");
                // A reply without a "gems" entry falls back to an empty object, so later calls
                // never see null.
                if (gemsData == null) {
                    gemsData = new GemsData();
                }
                // Once the service's copy is in place, the server's gem data is fetched and merged
                // into it.
                loadGemsData();
                break;

        }
    }

    /**
     * Does nothing when the service is not connected; the reply arrives later in handleMessage.
     */
    private void requestBackgroundServiceUpdate() {
        if (backgroundService != null) {
            final Message msg = Message.obtain();
            msg.replyTo = mMessenger;
            msg.what = 1037;

            try {
                backgroundService.send(msg);
            } catch (final RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    void doUnbindBackgroundService() {
        if (backgroundServiceBound) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            if (backgroundService != null) {
                try {
                    // Unregistering before unbinding stops the service from sending to a Messenger
                    // whose activity is going away.
                    final Message msg = Message.obtain(null, BackgroundService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    backgroundService.send(msg);
                } catch (final RemoteException e) {
                    Log.e(TAG, "", e);
                }
            }
            // Detach our existing connection.
            unbindService(backgroundServiceConnection);
            backgroundServiceBound = false;
            Log.i("INFO", "Unbinding.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if a newer instance has not already replaced it.
        if (currentActivity == this) {
            currentActivity = null;
        }
        // Removing the periodic task here keeps it from calling writeMyLand after the activity is
        // destroyed.
        stopPeriodicTask();
        doUnbindBackgroundService();
    }

    /**
     * Sends a GET to the "get_myland" URL with a "myland" header holding the current date; the
     * receiver ignores the result.
     */
    private void loadMyLandData() {
        final SharedPreferences mPrefs = getSharedPreferences("user", MODE_PRIVATE);

        final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(
                handler, this) {
            @Override
            public void onReceiveValidResult(int resultCode,
                                             Bundle responseBundle) {

            }
        };

        final ContentValues headerValues = new ContentValues();
        headerValues.put("myland", DateUtil.getCurrentDateAsString());

        final Intent intent = BriratecRESTService
                .buildGetIntent(
                        this, BriratecRESTService.class, SharedPreferencesUtil.getUserFromSharedPref(mPrefs),
                        RootUrl.getInstance().getUrlFromMap("get_myland"),
                        resultReceiver, headerValues);
        startService(intent);
    }

    private void saveMyLandData() {
        final SharedPreferences mPrefs = getSharedPreferences("user", MODE_PRIVATE);

        final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(
                handler, context) {
            @Override
            public void onReceiveValidResult(final int resultCode,
                                             final Bundle responseBundle) {
                // Periodic saves run with syncingData false and report nothing; only a save that
                // is part of a sync reports through dataSynced.
                if (syncingData) {
                    switch (resultCode) {
                        case 200:
                            dataSynced(true);
                            break;
                        default:
                            dataSynced(false);
                            Log.e(TAG, "failure to sync myland data, http code:" + resultCode);
                    }
                    // Clearing the flag here ends the sync chain that syncData started.
                    syncingData = false;
                }
            }
        };

        final Intent intent = BriratecRESTService.buildPostIntent(this, BriratecRESTService.class,
                SharedPreferencesUtil.getUserFromSharedPref(mPrefs),
                RootUrl.getInstance().getUrlFromMap("post_myland"),
                HttpRequestUtil
                        .contructMyLandSave(this),
                resultReceiver);
        startService(intent);
    }

    private void loadGemsData() {
        final SharedPreferences mPrefs = getSharedPreferences(
                "user", MODE_PRIVATE);

        final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(
                handler, this) {
            @Override
            public void onReceiveValidResult(final int resultCode,
                                             final Bundle responseBundle) {
                // On 200 the body is merged into gemsData, and the boolean that updateGems returns
                // goes to the native side. Any other code shows an error dialog, and
                // gemsReceived(false) is sent only when the user taps OK.
                switch (resultCode) {
                    case 200:
                        final String responseBody = BriratecRESTService
                                .getResponseStringFromBundle(responseBundle);
                        gemsReceived(gemsData.updateGems(responseBody));
                        break;
                    default:
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.server_error)
                                .setMessage(R.string.MYLAND_LOAD_ERROR)
                                .setPositiveButton(
                                        R.string.EVENT_MESSAGE_ACTION_OK,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                gemsReceived(false);
                                            }
                                        }
                                ).create().show();

                }
            }
        };

        final Intent intent = BriratecRESTService.buildGetIntent(this, BriratecRESTService.class,
                SharedPreferencesUtil.getUserFromSharedPref(mPrefs),
                RootUrl.getInstance().getUrlFromMap("get_gems"), resultReceiver);
        startService(intent);
    }

    /**
     * When there is no gem data or nothing needs syncing, the gems step is skipped; during a sync
     * the chain continues directly with the land save.
     */
    public void saveGemsData() {
        boolean postGems = true;
        if (gemsData == null) {
            postGems = false;
        } else if (!gemsData.needsSync()) {
            postGems = false;
        }
        if (!postGems) { // load next data to sync
            if (syncingData) {
                saveMyLandData();
            }
        } else {
            final SharedPreferences mPrefs = getSharedPreferences("user", MODE_PRIVATE);
            final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(
                    handler, this) {
                @Override
                public void onReceiveValidResult(final int resultCode,
                                                 final Bundle responseBundle) {
                    // Marks the local changes as synced only on 200, then pushes the updated
                    // object to the service either way.
                    gemsData.gemsSynced(resultCode == 200);
                    updateGems();
                    if (syncingData) {
                        // Success moves the chain on to the land post; failure ends it at once
                        // with dataSynced(false).
                        if (resultCode == 200) {
                            saveMyLandData();
                        } else {
                            dataSynced(false);
                            syncingData = false;
                            Log.e(TAG, "failure to sync gems data, http code:" + resultCode);
                        }
                    }
                }
            };

            final ContentValues headerValues = new ContentValues();
            // The bundle id and app version are sent as request headers alongside the sync
            // payload.
            headerValues.put("appBundleId", "com.briratec.app.android");
            headerValues.put("appVersion", ((BriratecApplication) getApplication()).getVersion());

            final Intent intent = BriratecRESTService
                    .buildPostIntent(
                            this, BriratecRESTService.class,
                            SharedPreferencesUtil.getUserFromSharedPref(mPrefs),
                            RootUrl.getInstance().getUrlFromMap("post_gems"),
                            gemsData.getSyncData().toString(),
                            resultReceiver, headerValues);
            startService(intent);
        }
    }

    /**
     * These native methods are implemented in the loaded library; the Java side calls them to
     * notify the game.
     */
    public static native void writeMyLand();

    public static native void activityUpdated();

    public static native void gemsReceived(boolean status);

    public static native void dataSynced(boolean status);

    public static long getEnergy() {
        return availableEnergy;
    }

    /**
     * Sends code 1036 with the amount in arg1 and no replyTo; when no service is connected, the
     * request is dropped.
     */
    public static void consumeEnergy(final int energyConsumed) {
        Log.i("INFO", "CCMyLandActiviy Energy Consumed" + energyConsumed);
        final Messenger service = backgroundService;
        if (service == null) {
            return;
        }
        final Message msg = Message.obtain();
        msg.arg1 = energyConsumed;
        msg.what = 1036;
        try {
            service.send(msg);
        } catch (final RemoteException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Same 1036 request as consumeEnergy, but with replyTo set so the service can answer this
     * instance.
     */
    private void sendConsumeEnergyMessage(final int energyConsumed) {
        final Message msg = Message.obtain();
        msg.replyTo = mMessenger;
        msg.arg1 = energyConsumed;
        msg.what = 1036;
        try {
            backgroundService.send(msg);
        } catch (final RemoteException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Reads the static gemsData, which onCreate and handleMessage replace but never set to null.
     */
    public static int getGems() {
        return gemsData.getGems();
    }

    /**
     * Sends the whole gemsData object under "gems" with code 1038; the message is built before the
     * null check, so without a service nothing is sent.
     */
    private static void updateGems() {
        final Message msg = Message.obtain();
        msg.what = 1038;
        final Bundle bundle = new Bundle();
        bundle.putSerializable("gems", gemsData);
        msg.setData(bundle);

        final Messenger service = backgroundService;
        if (service == null) {
            return;
        }
        try {
            service.send(msg);
        } catch (final RemoteException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Changes are tagged MYLAND and sent to the service right away; the server post happens later
     * in saveGemsData.
     */
    public static void addGems(final int amount) {
        gemsData.addGems(amount, GemsData.Type.MYLAND);
        updateGems();
    }

    public static void removeGems(final int amount) {
        gemsData.removeGems(amount, GemsData.Type.MYLAND);
        updateGems();
    }

    /**
     * Code 1039 is sent without replyTo, so any answer from the service does not come back through
     * this message.
     */
    public static void requestGems() {
        final Message msg = Message.obtain();
        msg.what = 1039;
        final Messenger service = backgroundService;
        if (service == null) {
            return;
        }
        try {
            service.send(msg);
        } catch (final RemoteException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Stops periodic saves so they cannot run alongside the chain, sets the flag, and starts with
     * gems. Without a live activity it reports failure to the native side at once.
     */
    public static void syncData() {
        if (currentActivity != null) {
            currentActivity.stopPeriodicTask();
            syncingData = true;
            currentActivity.saveGemsData();
        } else {
            dataSynced(false);
        }
    }

    /**
     * Finishing the activity leads to onDestroy, which stops the task and unbinds; the reference
     * is cleared here even when no activity exists.
     */
    public static void leaveMyLand() {
        if (currentActivity != null) {
            currentActivity.finish();
        }
        currentActivity = null;
    }

    public void stopPeriodicTask() {
        handler.removeCallbacks(periodicTask);
    }
}
