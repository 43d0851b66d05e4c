/*
 * Runs as a long-lived Android service that keeps a Bluetooth LE activity tracker connected. It
 * relays the tracker's activity, sleep, firmware and log data to the app's screens and to a web
 * backend. In the other direction it pushes phone events to the device: texts, calls, calendar
 * reminders, app notifications, weather and alarms. Screens bind through a Messenger, register a
 * reply Messenger, send numbered requests that handleMessage dispatches, and get numbered replies
 * through sendMessage, which copies each reply to every registered client. The peripheral manager
 * calls back into the listener methods, which update the shared user record, persist it to the
 * "user" preferences and post results through result receivers that run on mHandler. onCreate must
 * run first, because it loads preferences, creates mHandler and, on API 18 and later, builds the
 * manager and the receivers that onDestroy unregisters.
 */
package com.briratec.app.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LruCache;

import com.actiiv.app.android.R;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.android.alarm.AlarmUtil;
import com.briratec.app.android.alertmessages.AlertMessageRequestBuilder;
import com.briratec.app.android.alertmessages.AlertMessageUtil;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.android.pairing.PairingErrors;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.NotificationReceiver;
import com.briratec.app.android.receivers.WeatherAlertAlarmReceiver;
import com.briratec.app.android.weather.WeatherAlert;
import com.briratec.app.android.weather.WeatherAlertBuilder;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.ActivitySubmitter;
import com.briratec.app.api.MinutesSubmitter;
import com.briratec.app.api.NotificationStatusSubmitter;
import com.briratec.app.api.SleepSubmitter;
import com.briratec.app.constants.GoalConstants;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.constants.SharedPrefsConstants;
import com.briratec.app.exceptions.BriratecUnexpectedCodePathException;
import com.briratec.app.firmware.FirmwareUpdateListener;
import com.briratec.app.firmware.FirmwareUpdateUtil;
import com.briratec.app.manager.FileManager;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Energy;
import com.briratec.app.model.Extra;
import com.briratec.app.model.GemsData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.Motion;
import com.briratec.app.model.StatsActivityData;
import com.briratec.app.model.User;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.BluetoothUtil;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.DeviceInfoUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.HeartbeatUtil;
import com.briratec.app.util.InternalStorageUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.ParseUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.StreamingActivityUtil;
import com.briratec.app.util.TerminateUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.MessageLog;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecActivityGoal;
import com.briratec.sdk.BriratecActivityMinutes;
import com.briratec.sdk.BriratecActivityTotal;
import com.briratec.sdk.BriratecAlarm;
import com.briratec.sdk.BriratecCumulativeActivityData;
import com.briratec.sdk.BriratecCumulativeActivityDay;
import com.briratec.sdk.BriratecDate;
import com.briratec.sdk.BriratecDateTime;
import com.briratec.sdk.BriratecFile;
import com.briratec.sdk.BriratecMilestoneGroup;
import com.briratec.sdk.BriratecPedometerStateLog;
import com.briratec.sdk.BriratecSleepActivityLog;
import com.briratec.sdk.BriratecUserProfile;
import com.briratec.sdk.datatypes.ConnectionStage;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both peripheral manager callbacks and firmware search callbacks, so SDK events,
 * firmware events and client requests all meet here and change the same user, connection and
 * update fields.
 */
public class BackgroundService extends Service implements PeripheralManager.PeripheralManagerListener, FirmwareUpdateListener {
    public static final long UPDATE_CHECK_DELAY = 20 * 60;
    /**
     * Milliseconds: 60 * 1000 = 60,000, and FIFTEEN_MINUTE is 900,000. They pace the rollover
     * check, the save throttle and the server activity post throttle.
     */
    public static final int ONE_MINUTE = 60 * 1000;
    public static final int FIFTEEN_MINUTE = 15 * ONE_MINUTE;
    /**
     * Request codes that handleMessage switches on; codes 1 and 2 add or remove the sender's
     * replyTo Messenger in mClients.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_VALUE = 3;
    /**
     * Minimum device battery percentage for a firmware update. Both the install request (code
     * 1049) and prepareFirmwareUpdate stop below 10.
     */
    public static final int BATTERY_NEEDED_FOR_UPDATE = 10;
    /**
     * Goal type taken out of the milestone group each time a single activity goal is sent to the
     * device.
     */
    private static final BriratecActivityGoal.GoalType preferredGoal = BriratecActivityGoal.GoalType.BRIRATEC_GOAL_TYPE_STEPS;
    /**
     * Wait, in milliseconds, between an offload finishing and prepareFirmwareUpdate checking the
     * device again.
     */
    private static final int UPDATE_DELAY_MS = 3000;
    private static final String TAG = "BackgroundService";
    private static final String RESTFilename = "RESTFile";
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms. Device info is posted to the server at most once per six
     * hours, counted from the last successful post.
     */
    private static final int DEVICE_INFO_SEND_INTERVAL_MS = 6 * 60 * 60 * 1000;
    /**
     * Static device description (model, OS release, API level), filled in onCreate and attached to
     * every auth-failure log event.
     */
    private static final HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Set while a firmware check or its preparation is running, so a second check started
     * meanwhile only re-reports an already downloaded file. It is cleared by endOffload, by
     * failures, by suppressed prompts and by a negative search result.
     */
    private static final AtomicBoolean checkingUpdate = new AtomicBoolean(false);
    /**
     * Static counter that gives each notification wake lock a distinct numbered tag.
     */
    private static int wakeLockId = 0;
    /**
     * The OTA watchdog checks every second and fails the connection after 15 seconds without a
     * progress or status update.
     */
    private static final int OTA_CHECK_TIMEOUT_MS = 1000;
    private static final int OTA_TIMEOUT_MS = 15000;
    private AudioManager audioManager;
    private Random randomGenerator = new Random();
    /**
     * Probability in [0, 1] that a day rollover seen in updatePedoActivity also posts the
     * heartbeat file. Request 1015 sets it; 0 turns posting off.
     */
    private float heartbeatPostProbability = 0;
    private NotificationReceiver mPushNotificationReceiver;
    /**
     * True during a registration attempt. Change it only through setRegistering, so the auth
     * failure stage and SDK log writing stay in step with it.
     */
    private boolean registering = false;
    /**
     * Keeps foundDeviceCallback from connecting to the registered device more than once per scan.
     * It is reset when a scan starts, a connection succeeds or a connection fails.
     */
    private boolean scanFoundTarget = false;
    /**
     * When an alert message fetch needs device info that is not known yet, these hold the request
     * until onConnected replays it; -1 means no type is pending.
     */
    private boolean requestMessagesOnConnect = false;
    private int messageRequestType = -1;
    /**
     * Blocks overlapping weather requests. It is set before location is requested and cleared when
     * the forecast answers, location access is refused or the weather feature is off.
     */
    private boolean requestingWeather = false;
    /**
     * Timed goals that mUpdate watches for expiry and that clients receive on registration.
     */
    private ArrayList<Goal> currentGoals;
    private ArrayList<Goal> completedGoals;
    private Handler mHandler;
    /**
     * Both handlers bind to the looper of the thread that constructs the service, which for a
     * Service is the main thread.
     */
    private final Handler goalHandler = new Handler();
    private final Handler otaTimeoutHandler = new Handler();
    private User user;
    /**
     * Reused for every activity data message; sendActivityData clears it before each use.
     */
    private Bundle activityDataBundle;
    private Bundle goalBundle;
    /**
     * Connection flag kept up to date by the connection callbacks. It gates the resync check and
     * the alarm sync, and is reported in device status.
     */
    private boolean connected;
    /**
     * Last music playback state seen by musicPlayingPoller, so the device is told only about
     * changes.
     */
    private boolean musicPlayingState;
    private boolean isInteractive = false;
    /**
     * Peripheral last connected or adopted during registration; checkFirmwareFile does nothing
     * while it is null.
     */
    private Peripheral pairedPeripheral;
    private SharedPreferences mPrefs;
    /**
     * alarmsSyncing holds every alarm read for a sync, and alarmsSent holds the switched-on subset
     * written to the device. Both live from syncAlarmsToDevice until sendAlarmsSyncResult clears
     * them.
     */
    private List<Alarm> alarmsSent;
    private List<Alarm> alarmsSyncing;
    /**
     * Registration stage to log if auth fails. notifyAuthTokenReady, notifyAuthTokenRecieved and
     * device state 5 advance it, and setRegistering resets it on any change.
     */
    private LoggingManager.LOGEVENT authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;
    /**
     * Last OTA percentage as an int. -1 means no update is running: the watchdog stops, and the
     * next progress report starts the watchdog again.
     */
    private int updateProgress = -1;
    /**
     * Wall-clock time of the last OTA-related event; the watchdog measures silence from here, and
     * connection events refresh it too.
     */
    private long lastOtaStatusUpdate = 0;
    /**
     * Profile fields changed by client requests since the last push, keyed by server field name.
     * pushUserSettingsToServer sends the map and clears it when any response arrives.
     */
    private final HashMap<Object, Object> changesMap = new HashMap<Object, Object>();
    /**
     * Keeps track of all current registered clients.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * Stays null below API 18, where onCreate skips all Bluetooth and phone-event setup.
     */
    private PeripheralManager peripheralManager = null;
    private LocationManager locationManager = null;
    private Criteria locationCriteria = null;
    /**
     * Polls music playback once a second for the life of the service; onCreate starts it and
     * onDestroy removes it. The re-post sits outside the if, so polling continues whether or not
     * the state changed.
     */
    private final Runnable musicPlayingPoller = new Runnable() {
        @Override
        public void run() {
            if (isMusicPlaying() != musicPlayingState) {
                musicPlayingState = isMusicPlaying();
                musicPlayingStateChanged(musicPlayingState);
            }
            mHandler.postDelayed(musicPlayingPoller, 1000);
        }
    };

    /**
     * Caches the advertising name looked up for a device id, up to five entries. It is only
     * created on API 13 and later, and foundDeviceCallback reads it under the same check.
     */
    private LruCache<String, String> advertisingNameCache;

    /**
     * Every binding gets the same Messenger, whose IncomingHandler forwards requests to
     * handleMessage on the main thread.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        if (Build.VERSION.SDK_INT >= 13) {
            advertisingNameCache = new LruCache<>(5);
        }

        Log.i(TAG, "Service creating");
        // The private "user" preferences hold the serialized user and most flags this service
        // reads; everything below depends on mPrefs.
        mPrefs = getSharedPreferences("user", MODE_PRIVATE);

        // The user is null before first login; later steps in onCreate check for that.
        user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
        if (user != null) {
            Log.i(TAG, "pebbleid " + user.getPebbleId());
            Log.i(TAG, "mac address " + user.getPeripheralAddress());
        }

        // Setup data describing the device for work logging
        params.put("model", Build.MODEL);
        params.put("osVersion", android.os.Build.VERSION.RELEASE);
        params.put("apiLevel", Integer.toString(Build.VERSION.SDK_INT));

        // The SDK's Bluetooth LE support needs API 18. Below that, peripheralManager stays null
        // and none of the receivers in this block are registered.
        if (Build.VERSION.SDK_INT >= 18) {
            Log.i(TAG, "found 4.3, initiating peripheral manager");
            peripheralManager = PeripheralManager.getInstance(this);
            peripheralManager.setListener(this);
            // Without a stored profile the manager starts with no user until a later updateUser
            // call, such as request 1045 or a locale change.
            if (user != null && user.getProfile() != null) {
                Log.i(TAG, "setting user profile from oncreate");
                BriratecUserProfile sdkUser = user.toSDKUser();
                peripheralManager.updateUser(sdkUser);
            } else {
                Log.e(TAG, "Peripheral Manager created with no user set; user must be set before connecting");
            }
            // Bluetooth event receiver
            registerReceiver(mBluetoothReceiver, new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED));
            // SMS receiver for ongoing SMS updates
            registerReceiver(mSMSReceiver, new IntentFilter(
                    "android.provider.Telephony.SMS_RECEIVED"),
                    android.Manifest.permission.BROADCAST_SMS, null);
            // Call receiver for ongoing call updates
            registerReceiver(mCallReceiver, new IntentFilter(
                    "android.intent.action.PHONE_STATE"));
            
            // Calendar reminders arrive as content: URIs on the calendar authority, so the filter
            // needs both the scheme and the authority to match them.
            IntentFilter filter = new IntentFilter(
                    "android.intent.action.EVENT_REMINDER");
            filter.addDataScheme("content");
            filter.addDataAuthority("com.android.calendar", null);
            // Calendar reminder receiver for meeting alerts
            registerReceiver(mCalendarReceiver, filter);

            // Locale change receiver for ongoing language updates
            registerReceiver(mLocaleChangeReceiver, new IntentFilter(
                    Intent.ACTION_LOCALE_CHANGED));

            //Time change receiver for ongoing time sync when user has manually changed time
            registerReceiver(mTimeChangedReceiver, new IntentFilter(
                    Intent.ACTION_TIME_CHANGED));

            // General Notification receiver
            registerReceiver(mIncomingNotificationReceiver, new IntentFilter(
                    "BRIRATEC_NOTIFICATION_LISTENER_SERVICE"));
            // The push receiver holds the manager so it can forward pushes to the device. It and
            // the user-update receiver listen only for in-app local broadcasts.
            mPushNotificationReceiver = new NotificationReceiver(peripheralManager);
            LocalBroadcastManager.getInstance(this).registerReceiver(mPushNotificationReceiver, new IntentFilter(
                    "BRIRATEC_PUSH_NOTIFICATION"));

            // User update receiver
            LocalBroadcastManager.getInstance(this).registerReceiver(mUpdatedUserReceiver,
                    new IntentFilter("BRIRATEC_USER_UPDATE"));
        }

        // listen for app installs & uninstalls
        IntentFilter packageAddedFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, so each filter needs that scheme to match.
        packageAddedFilter.addDataScheme("package");
        IntentFilter packageRemovedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        packageRemovedFilter.addDataScheme("package");
        registerReceiver(mPackageAddedReceiver, packageAddedFilter);
        registerReceiver(mPackageRemovedReceiver, packageRemovedFilter);

        // mHandler is created here, so connectToRegisteredDevice, which posts to it, can only be
        // called after this line.
        mHandler = new Handler();
        // Auto-connect only for a logged-in user with a registered device, and only when the
        // manager exists.
        if (peripheralManager != null && user != null && user.hasPebbleId()) {
            Log.i(TAG, "isconnected = " + peripheralManager.isConnected());
            connectToRegisteredDevice();
        }

        // Timers started once per service life: rollover check after one minute, resync check
        // after 300,000 ms (five minutes), music polling after one second.
        mHandler.postDelayed(rolloverCheckTask, ONE_MINUTE);
        mHandler.postDelayed(resyncChecker, 300000L);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mHandler.postDelayed(musicPlayingPoller, 1000);
        if (user != null) {
            // Today's sleep data is loaded here and again on each day rollover.
            SleepSubmitter.loadTodaySleepData(this, user, mPrefs);
        }
        // Schedules the daily 05:00 weather reset alarm and may reset the step baseline.
        setUpWeatherResetTriggers();

        // see if we have just upgraded
        String currentAppVersion = "";
        // If the lookup fails, an empty version name is passed on to the upgrade comparison.
        try {
            currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // After an app upgrade, alert messages of type 1 are fetched now, or on the next
        // connection if device info is not known.
        if (SharedPreferencesUtil.getJustUpgradedApp(mPrefs, currentAppVersion)) {
            getAppUpgradeAlertMessages();
        }
    }

    /**
     * Sends a Milestones (analogous to goals) to {@link PeripheralManager} to be updated within the {@link Peripheral}
     * @param milestoneGoals A {@link BriratecMilestoneGroup} to send to the peripheral
     */
    public void setMilestones(BriratecMilestoneGroup milestoneGoals) {
        Log.i(TAG, "Background service sending milestones to PM");
        if (peripheralManager != null) {
            peripheralManager.setMilestones(milestoneGoals);
        } else {
            // The milestones are dropped here; confirmBLuetoothIncapable only reports the problem.
            confirmBLuetoothIncapable();
        }
    }

    /**
     * Sends the current activity goal to the {@link PeripheralManager}
     *
     * @param goal {@link BriratecActivityGoal}
     */
    public void setActivityGoal(BriratecActivityGoal goal) {
        Log.i(TAG, "Background service sending goal to PM");
        if (peripheralManager != null) {
            peripheralManager.setActivityGoal(goal);
        } else {
            confirmBLuetoothIncapable();
        }
    }

    /**
     * Reports a missing manager to clients as a debug-only error. Below API 18 a null manager is
     * expected, so nothing is sent there.
     */
    private void confirmBLuetoothIncapable() {
        if (peripheralManager == null && Build.VERSION.SDK_INT >= 18) {
            sendErrorMessageToActivity(R.string.error, getString(R.string.error_peripheral_manager_null), true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        if (activityDataBundle == null) {
            activityDataBundle = new Bundle();
        }
        // Starting the service ends any registration in progress. setRegistering only acts on a
        // real change, so repeated starts do nothing more.
        setRegistering(false);

        Log.i(TAG, "BackgroundService.onStartCommand()");
        // The user is re-read from preferences on every start, so a copy stored by other
        // components replaces the one in memory.
        user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
        if (user != null) {
            // A user without motion state gets a fresh one, which is stored back with the user
            // below.
            Motion motionState = user.getMotionState();
            if (motionState == null) {
                motionState = new Motion();
            }
            // Make sure activity goals on phone are most up to date
            setMilestones(user.getMilestones());
            setActivityGoal(user.getMilestones().getGoal(preferredGoal));
            sendActivityData(motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
            user.setMotionState(motionState);
            Log.i(TAG, "User: onStartCommand " + user.getPebbleId());
            SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
            // Order matters: the user is persisted before checkRollover, which may start a new day
            // and persist again. loadGoals then refreshes goals from the server.
            checkRollover();
            loadGoals();
        }

        // Online, the feature set and linked-app availability come from the server. Offline, the
        // cached feature set is loaded synchronously and clients are told at once.
        if (user != null && NetworkUtil.isNetworkAvailable(this)) {
            getAllowedFeaturesFromBackend();
            AppLinkUtil.getAllAvailabilities(this, user);
        } else {
            Log.i(TAG, "getting saved feature set");
            EnabledFeaturesUtil.getFeatureSetFromSharedPrefsImmediate(this);
            notifyUpdateFeatureCompleted();
            // load settings from disk
            AppLinkUtil.loadLinkedAppSettingsFromSharedPrefs(this);
        }

        // START_STICKY: the system restarts the service if it gets killed
        return Service.START_STICKY;
    }

    /**
     * Queries the server for what features are available to a user
     */
    private void getAllowedFeaturesFromBackend() {
        // With a registered device, features are looked up by its serial. HTTP 200 with allowed
        // false, or any other result code, falls back to the default vendor set; only the
        // not-allowed case warns the user.
        if (user.hasPebbleId()) {
            EnabledFeaturesUtil.ServiceResultListener listener = new EnabledFeaturesUtil.ServiceResultListener() {
                public void onServiceResultReceived(int resultCode, boolean allowed) {

                    switch (resultCode) {
                        case HttpURLConnection.HTTP_OK:
                            if (allowed) {
                                Log.i(TAG, "allowed, features loaded");

                                notifyUpdateFeatureCompleted();
                            } else {

                                Log.i(TAG, "not allowed, getting default features");
                                // get general feature set and let user know they now have (fewer) features
                                getDefaultFeatures();
                                sendErrorMessageToActivity(R.string.DEVICE_NOT_RECOGNIZED_TITLE, getString(R.string.DEVICE_NOT_RECOGNIZED_TEXT), false);
                            }
                            break;
                        default:
                            Log.i(TAG, "failed to get appropriate response, getting default features");
                            getDefaultFeatures();
                            break;
                    }
                }
            };
            EnabledFeaturesUtil.getFeatureSetForSerial(this, user, user.getPebbleId(), null, listener);
        } else {
            Log.i(TAG, "no device for loading features, getting standard feature set");

            // Standard registration. We load the generic feature set.
            EnabledFeaturesUtil.onNoDeviceRegistered(this, user, backupFeaturesLoaded);
        }
    }

    /**
     * Loads the default vendor's feature set; backupFeaturesLoaded tells clients when it arrives.
     */
    private void getDefaultFeatures() {
        EnabledFeaturesUtil.Vendor vendorDefault = EnabledFeaturesUtil.Vendor.DEFAULT;
        EnabledFeaturesUtil.getFeatureSetForVendor(this, user, vendorDefault.getName(), backupFeaturesLoaded);
    }

    /**
     * Sends a message to the clients to notify that features are ready to be used
     */
    private void notifyUpdateFeatureCompleted() {
        // Sends code 1700 with no payload. The same code, received from a client, triggers the
        // general notification settings fetch in handleMessage.
        Message message = Message.obtain();
        message.what = 1700;
        sendMessage(message);
    }

    /**
     * Re-fetches the server URL map after pairing or deregistering. The listener does nothing, so
     * callers here do not wait for the map.
     */
    private void refreshUrls() {
        RootUrl.getInstance().getRootUrlMapFromServer(this, user, false, 3, new RootUrl.UrlMapReceivedListener() {
            @Override
            public void onMapReceivedFromServer(Context context, JSONObject rootUrlMapJSONObject) {
            }
        });
    }

    /**
     * Sends daily activity to clients as code 1001 under "activityData"; null data is logged and
     * dropped.
     */
    private void sendActivityData(ActivityData ad) {
        if (ad != null) {
            Message msg = Message.obtain();
            msg.what = 1001;

            //Clear to reuse bundle
            if (activityDataBundle == null) {
                activityDataBundle = new Bundle();
            } else {
                activityDataBundle.clear();
            }
            activityDataBundle.putSerializable("activityData", ad);
            // The same bundle object is attached every time; sendMessage copies the message for
            // each client before sending.
            msg.setData(activityDataBundle);
            Log.v(TAG, "sending activity data to activity");
            sendMessage(msg);
        } else {
            Log.w(TAG, "activity data is null when sending to activity");
        }
    }

    /**
     * Code 1010 carries the goal list. The bundle is not cleared, but "goals" is the only key ever
     * put in it, so the old list is overwritten.
     */
    private void sendGoals(ArrayList<Goal> currentGoals) {
        if (currentGoals != null) {
            if (goalBundle == null) {
                goalBundle = new Bundle();
            }
            goalBundle.putSerializable("goals", currentGoals);
            Message msg = Message.obtain();
            msg.what = 1010;
            msg.setData(goalBundle);
            Log.i(TAG, "sending goal data to activity");
            sendMessage(msg);
        }
    }

    /**
     * Each client gets its own copy via copyFrom, because one Message instance can be queued only
     * once. msg itself is never sent and stays with the caller.
     */
    private void sendMessage(Message msg) {
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Message message = Message.obtain();
                message.copyFrom(msg);
                mClients.get(i).send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                // The client is dead.  Remove it from the list; we are going
                // through the list from back to front so this is safe to do
                // inside the loop.
                mClients.remove(i);
            }
        }
    }

    /**
     * Compares the stored daily activity date with today's date string. Any mismatch, including a
     * date ahead of today after a clock change, starts a new day.
     */
    private void checkRollover() {
        if (user != null) {
            Motion motionState = user.getMotionState();
            if (motionState != null) {
                ActivityData activityData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
                String currentDate = DateUtil.getCurrentDateAsString();
                if (!currentDate.equals(activityData.getActivityDate())) {
                    rollover(motionState);
                }
            }
        }
    }

    /**
     * Starts a new day on the motion state, then tells clients, persists the member user and
     * reloads today's sleep data. The motionState passed in should belong to that user.
     */
    private void rollover(Motion motionState) {
        motionState.newDay();
        Log.i(TAG, "-- new day --");
        sendActivityData(motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
        SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
        SleepSubmitter.loadTodaySleepData(this, user, mPrefs);
    }

    /**
     * Possibly post heartbeat file depending on the configured post probability
     */
    private void tryPostingHeartbeatFile() {
        // Example: with probability 0.25, a draw of 0.1 posts and a draw of 0.3 does not.
        // nextFloat is in [0, 1), so a probability of 1.0 always posts.
        if (heartbeatPostProbability > 0) {
            float randomNumber = randomGenerator.nextFloat();
            if (randomNumber < heartbeatPostProbability) {
                HeartbeatUtil.postHeartbeatFile(this, false);
            }
        }
    }

    /**
     * Logs phone battery level and current steps to a heartbeat file on the phone
     */
    private void logHeartbeat() {
        // Registering a null receiver for the sticky battery intent returns the last battery
        // broadcast without registering anything.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = registerReceiver(null, ifilter);

        String date = DateUtil.getCurrentTimeUTC();
        int level = 0;
        int scale = 1;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
        }
        // Example: level 57 and scale 100 give 0.57. With no sticky intent, the defaults 0 / 1 log
        // 0.0.
        float batteryPct = level / (float) scale;
        String newString;
        // Lines have the form h,<UTC time>,<battery fraction>[,<daily steps>]; the step count is
        // left off when there is no daily activity.
        if (user == null || user.getMotionState() == null || user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY) == null) {
            newString = "h," + date + "," + batteryPct + "\n";
        } else {
            newString = "h," + date + "," + batteryPct + "," + user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY).getStepCount() + "\n";
        }
        InternalStorageUtil.appendFileInBackground(this, "heartbeat.csv", newString);
    }

    /**
     * Shows an auto-cancelling notification that opens the main activity. It uses id 0, the same
     * id as the music and battery notifications, so each replaces the last one shown.
     */
    private void showErrorNotification() {
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.stopped_data_error_title))
                .setContentText(getString(R.string.stopped_data_error_message))
                .setSmallIcon(R.drawable.icon_notification)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, BriratecMainActivity.class), 0))
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");
        unregisterReceiver(mPackageAddedReceiver);
        unregisterReceiver(mPackageRemovedReceiver);
        // These runnables re-post themselves, so they must be removed or they would keep running
        // after the service is gone.
        mHandler.removeCallbacks(rolloverCheckTask);
        mHandler.removeCallbacks(musicPlayingPoller);
        mHandler.removeCallbacks(resyncChecker);
        otaTimeoutHandler.removeCallbacks(mOtaTimeoutCheck);
        Log.i(TAG, "Service destroying");
        // Mirrors onCreate: these receivers were registered only on API 18 and later, so they are
        // unregistered under the same check.
        if (Build.VERSION.SDK_INT >= 18) {
            unregisterReceiver(mBluetoothReceiver);
            unregisterReceiver(mSMSReceiver);
            unregisterReceiver(mCalendarReceiver);
            unregisterReceiver(mCallReceiver);
            unregisterReceiver(mLocaleChangeReceiver);
            unregisterReceiver(mTimeChangedReceiver);
            unregisterReceiver(mIncomingNotificationReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushNotificationReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdatedUserReceiver);
        }
    }

    /**
     * Handler of incoming messages from clients.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    /**
     * Shared callback for fallback feature loads. The result code and allowed flag are ignored,
     * and clients are told features are ready either way.
     */
    private final EnabledFeaturesUtil.ServiceResultListener backupFeaturesLoaded = new EnabledFeaturesUtil.ServiceResultListener() {
        public void onServiceResultReceived(int resultCode, boolean allowed) {
            Log.i(TAG, "backup features loaded");
            notifyUpdateFeatureCompleted();
        }
    };

    /**
     * Deferred save of the streaming activity state. updatePedoActivity schedules it at most once
     * per minute, so rapid updates do not write preferences each time.
     */
    private final Runnable saveActivityForUserRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "saving streaming data:" + user.getMotionState().toString());
            SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
        }
    };

    /**
     * Earliest time another save may be scheduled; 0 lets the first update schedule one.
     */
    private long timeOfNextSave = 0;

    /**
     * Re-checks for a new day every 15 minutes. It stops re-posting once user is null, and only
     * onCreate starts it again.
     */
    private final Runnable rolloverCheckTask = new Runnable() {
        public void run() {
            checkRollover();
            if (user != null) {
                mHandler.postDelayed(rolloverCheckTask, FIFTEEN_MINUTE);
            }
        }
    };

    /**
     * Time of the last scan result delivery; it limits foundDeviceCallback to one delivery per
     * second.
     */
    private long lastScanDelivered = 0;
    /**
     * Time of the last device activity update, reported as the last sync time. It is 0 until the
     * first update of this service instance.
     */
    long lastActivityUpdated = 0;
    /**
     * Time of the last activity post to the server; posts are spaced at least 15 minutes apart.
     */
    long lastActivityPost = 0;

    /**
     * Watchdog for a running OTA. Each second it measures the time since lastOtaStatusUpdate and
     * fails the connection at 15,000 ms or more, which also resets updateProgress to -1. Example:
     * with the last update at t = 0, the checks at 1 to 14 s re-post and the check at 15 s fails.
     * Once updateProgress is -1 it stops re-posting.
     */
    private final Runnable mOtaTimeoutCheck = new Runnable() {
        @Override
        public void run() {
            if (updateProgress != -1) {
                if (System.currentTimeMillis() - lastOtaStatusUpdate >= OTA_TIMEOUT_MS) {
                    onConnectionFailed("OTA timeout", ConnectionStage.NOT_SCANNING);
                    otaTimeoutHandler.removeCallbacks(this);
                } else {
                    otaTimeoutHandler.postDelayed(this, OTA_CHECK_TIMEOUT_MS);
                }
            }
        }
    };

    /**
     * Set by request 1080 before Bluetooth is disabled. While it is set, the OFF state turns
     * Bluetooth back on, and the ON state ends the reset and tells clients with code 1081.
     */
    private boolean bluetoothIsResetting = false;
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "Bluetooth off");
                        if (peripheralManager != null && bluetoothIsResetting) {
                            peripheralManager.enableBluetooth();
                        }
                        break;
                    // The GATT connection is closed while the adapter is turning off, before it is
                    // fully off.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Bluetooth is turning off...");
                        if (peripheralManager != null) {
                            Crashlytics.getInstance().core.log("Gatt close from bluetooth off");
                            peripheralManager.close();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth on");
                        if (peripheralManager != null) {
                            // The manager is re-initialized against the adapter that just came on;
                            // the registered device is reconnected 250 ms later.
                            peripheralManager.reinitialize(BackgroundService.this);
                            // Reconnecting to device
                            if (user != null && user.hasPebbleId()) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectToRegisteredDevice();
                                    }
                                }, 250);
                            }
                        }
                        if (bluetoothIsResetting) {
                            Log.i(TAG, "Bluetooth was resetting");
                            bluetoothIsResetting = false;
                            Message message = Message.obtain();
                            message.what = 1081;
                            sendMessage(message);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Bluetooth is turning on");
                        break;
                }
            }
        }
    };

    /**
     * Resyncs the device time when the phone's time has been set.
     */
    private final WakefulBroadcastReceiver mTimeChangedReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a paired device has a clock to resync, and the manager must exist.
            if (peripheralManager != null && user != null && user.hasPebbleId()) {
                peripheralManager.resyncTime();
            }
        }
    };

    /**
     * Each SMS goes to the device only when both the text-message touch setting and the SMS
     * feature are on. The wake lock keeps the CPU up for three seconds during the relay.
     */
    private final WakefulBroadcastReceiver mSMSReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activateNotificationWakelock();
            Log.i(TAG, "Receiving SMS message");

            boolean on = SharedPreferencesUtil.getTouchSetting(mPrefs, "text_messages_on")
                    && EnabledFeaturesUtil.Feature.SMS_ALERT.isEnabled();

            if (on) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    try {
                        // Each PDU under "pdus" becomes its own device notification, titled with
                        // the sender's contact name or formatted number. An exception stops the
                        // loop and drops the remaining PDUs.
                        Object[] pdusObj = (Object[]) bundle.get("pdus");
                        for (Object aPdusObj : pdusObj) {
                            SmsMessage currentMessage = SmsMessage.createFromPdu(
                                    (byte[]) aPdusObj);
                            String contact = getContact(
                                    currentMessage.getDisplayOriginatingAddress()); //formats phone number or looks them up in contact list
                            String message = currentMessage.getDisplayMessageBody();
                            if (peripheralManager != null) {
                                peripheralManager
                                        .addNotification(getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_SMS_MESSAGE, message, contact);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SmsReceiver", "Uncaught Exception in smsReceiver, " + e
                                + " no notification will be sent");
                    }
                }
            }
        }
    };

    /**
     * Forwards call state only when both the incoming-call touch setting and the call alert
     * feature are on.
     */
    private final WakefulBroadcastReceiver mCallReceiver = new WakefulBroadcastReceiver() {
        final CallListener PhoneListener = new CallListener();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Receiving phone call state change");

            boolean on = SharedPreferencesUtil.getTouchSetting(mPrefs, "incoming_calls_on")
                    && EnabledFeaturesUtil.Feature.INCOMING_CALL_ALERT.isEnabled();

            // Any exception from the telephony calls is logged and the broadcast is otherwise
            // ignored.
            if (on) {
                try {
                    Log.i(TAG, "Registering call listener");
                    TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_CALL_STATE); //listen for incoming calls
                    tmgr.listen(PhoneListener, PhoneStateListener.LISTEN_NONE);   //unlisten
                } catch (Exception e) {
                    Log.e("Phone Receive Error", " " + e);
                }
            }
        }
    };

    private void registerCallListener() {

    }

    /**
     * A ringing call becomes an incoming-call notification, titled with the contact name or
     * formatted number from getContact, with an empty body. Other states are ignored.
     */
    private class CallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "Incoming call from number " + incomingNumber);
                    if (peripheralManager != null) {
                        String message = getContact(incomingNumber);
                        Log.d(TAG, "Formatting caller as " + message);
                        peripheralManager.addNotification(getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_INCOMING_CALL, "", message);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the meeting text from the alert that fired: the alarm time in the intent URI finds
     * the alert row, and that row's event id gives the title.
     */
    private final WakefulBroadcastReceiver mCalendarReceiver = new WakefulBroadcastReceiver() {
        @Override
        @TargetApi(14)
        public void onReceive(Context context, Intent intent) {
            activateNotificationWakelock();
            Log.i(TAG, "Receiving calender alert");

            boolean on = SharedPreferencesUtil.getTouchSetting(mPrefs, "meetings_on")
                    && EnabledFeaturesUtil.Feature.MEETING_REMINDERS.isEnabled();
            
            Log.i(TAG, "calendar reminder received");
            if (on && Build.VERSION.SDK_INT >= 14 && peripheralManager != null) {

                Uri uri = intent.getData();
                // The last path segment of the reminder URI is the alarm time, matched against
                // ALARM_TIME to find the alert row.
                String alarmTime = uri.getLastPathSegment();

                //Extract event id and minutes left before reminder
                ContentResolver cr = context.getContentResolver();
                String[] projection = new String[] {
                        CalendarAlerts.EVENT_ID, CalendarAlerts.MINUTES
                };
                String selection = CalendarAlerts.ALARM_TIME + "=?";
                Cursor c = cr.query(CalendarAlerts.CONTENT_URI_BY_INSTANCE, projection, selection, new String[] {alarmTime }, null);
                if(c.moveToFirst()){
                    String eventID = c.getString(c.getColumnIndex(CalendarAlerts.EVENT_ID));
                    String minutes = c.getString(c.getColumnIndex(CalendarAlerts.MINUTES));
                    Log.i(TAG, "Received calendar alert for event " +eventID+" with "+minutes+" until event");

                    //Extract event title
                    String[] eventProjection = new String[] {Events.TITLE };
                    // The title falls back to "Calendar Event" when the event row is missing, and
                    // long titles are cut to 80 characters.
                    Cursor eventCursor = cr.query(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventID)), eventProjection, null, null, null);
                    String eventName= "Calendar Event";
                    if(eventCursor.moveToFirst()){
                        eventName = eventCursor.getString(eventCursor.getColumnIndex(Events.TITLE));
                        //Trim event name if it is really long
                        eventName = eventName.substring(0, Math.min(eventName.length(), 80));
                    }
                    eventCursor.close();

                    //Format output text
                    StringBuilder msg = new StringBuilder(120);
                    // Example: 1500 minutes gives totalHours 25, so days 1, displayHours 1 and
                    // displayMin 0; the text gets the day and hour plurals with no minutes part.
                    // Zero minutes uses the event-now string instead.
                    int totalMin = Integer.parseInt(minutes);
                    //Event is now
                    if(totalMin == 0){
                        msg.append(String.format(getResources().getString(R.string.event_now), eventName));
                        
                    }else{
                        msg.append(String.format(getResources().getString(R.string.event_later), eventName));
                        int totalHours = totalMin / 60;
                        
                        int displayMin = totalMin % 60;
                        int days = totalHours / 24;
                        int displayHours = totalHours % 24;
                        
                        if(days >=1){
                            msg.append(getResources().getQuantityString(R.plurals.days, days, days));
                        }
                        if(displayHours >=1){
                            msg.append(getResources().getQuantityString(R.plurals.hours, displayHours, displayHours));
                        }
                        if(displayMin >=1){
                            msg.append(getResources().getQuantityString(R.plurals.minutes, displayMin, displayMin));
                        }
                    }
                    
                    
                    //Send Calendar Reminder notification to peripheral
                    Log.i(TAG, "Sending calendar reminder notification with text: " + msg.toString());
                    // Meeting notifications carry no title, only the built text.
                    peripheralManager.addNotification(getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_MEETING, msg.toString(), null);

                }else{
                    Log.e(TAG, "Calendar Reminder has no information attached, cannot send peripheral notification.");
                }
                c.close();
            }

        }
    };

    /**
     * Re-sends the user profile, which carries the language, whenever the phone's locale changes.
     */
    private final BroadcastReceiver mLocaleChangeReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(14)
        public void onReceive(Context context, Intent intent) {
            if (user != null) {
                peripheralManager.updateUser(user.toSDKUser());
            }
        }
    };

    /**
     * Passes the package id and text to GeneralNotificationSettingsUtil, only while the
     * general-notifications feature is on.
     */
    private final BroadcastReceiver mIncomingNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (EnabledFeaturesUtil.Feature.GENERAL_NOTIFICATIONS.isEnabled()) {
                activateNotificationWakelock();
                String packageId = intent.getStringExtra("packageId");
                String notificationText = intent.getStringExtra("notification");
                GeneralNotificationSettingsUtil.onIncomingNotification(BackgroundService.this, packageId, notificationText);
            }
        }
    };

    /**
     * Skips the add half of an app update (EXTRA_REPLACING), so only fresh installs reach the
     * settings util. The package id is the URI's scheme-specific part.
     */
    private final BroadcastReceiver mPackageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            if (!replacing) {
                String packageId = intent.getData().getSchemeSpecificPart();
                try {
                    GeneralNotificationSettingsUtil.onPackageAdded(BackgroundService.this, packageId);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Likewise skips the removal half of an update, so only real uninstalls are passed on.
     */
    private final BroadcastReceiver mPackageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            if (!replacing) {
                String packageId = intent.getData().getSchemeSpecificPart();
                GeneralNotificationSettingsUtil.onPackageRemoved(BackgroundService.this, packageId);
            }
        }
    };

    /**
     * Replaces the in-memory user with the one in the local broadcast, then persists it and sends
     * it to clients.
     */
    private final BroadcastReceiver mUpdatedUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("BRIRATEC_BUNDLE_EXTRA");
            user = (User) bundle.getSerializable("user");
            saveAndPersistUser();
        }
    };

    /**
     * Walks the goals back to front so removal is safe. Expired goals are sent to clients and
     * removed, and the next run is scheduled for the soonest wake-up among the goals left.
     */
    private final Runnable mUpdate = new Runnable() {
        public void run() {
            if (currentGoals != null && currentGoals.size() > 0) {
                long nextDelay = Long.MAX_VALUE;
                for (int i = currentGoals.size() - 1; i >= 0; i--) {
                    final Goal g = currentGoals.get(i);
                    final long timeLeftMs = g.getTargetTime() - SystemClock.elapsedRealtime();
                    if (timeLeftMs <= 0) {
                        sendGoalExpired(g);
                        currentGoals.remove(g);
                        goalHandler.removeCallbacks(mUpdate);
                        Log.i(TAG, "turning off interactive goal expired");
                    } else {
                        // Within five seconds of expiry it wakes at least once a second; otherwise
                        // it wakes five seconds before expiry. Example: 12,000 ms left gives
                        // 7,000; 3,000 left gives 1,000; 400 left gives 400.
                        if (timeLeftMs < 5000) {
                            nextDelay = Math.min(nextDelay, Math.min(timeLeftMs, 1000));
                        } else {
                            nextDelay = Math.min(nextDelay, timeLeftMs - 5000);
                        }

                    }
                }
                // Long.MAX_VALUE means no timed goal is left, so nothing is re-posted.
                if (nextDelay != Long.MAX_VALUE) {
                    goalHandler.removeCallbacks(this);
                    goalHandler.postDelayed(this, nextDelay);
                }
            }
        }
    };

    /**
     * Posted 500 ms after a play command from the device. If music is still not active, the user
     * gets a vibrating notification with id 0.
     */
    private final Runnable checkMusicPlaying = new Runnable() {
        @Override
        public void run() {
            AudioManager m = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (!m.isMusicActive()) {
                Notification notification = new NotificationCompat.Builder(BackgroundService.this)
                        .setContentTitle(getString(R.string.music_off_title))
                        .setContentText(getString(R.string.music_off_desc))
                        .setSmallIcon(R.drawable.icon_notification)
                        .setVibrate(new long[] {1000, 1000, 1000, 1000, 1000}).build();
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                notificationManager.notify(0, notification);
            }
        }
    };

    //This runnable fires when an alarm sync has exceeded its time limit.
    private final Runnable alarmTimeoutRunnable = new Runnable() {

        /**
         * Reconnects the peripheral and reports that the alarm sync has failed.
         */
        @Override
        public void run() {
            // Does nothing when no device sync is in progress. sendAlarmsSyncResult clears that
            // flag and removes this runnable.
            if (AlarmUtil.deviceSyncInProgress) {
                peripheralManager.disconnectAndReconnect();
                sendAlarmsSyncResult(false, R.string.alarm_timeout);
            }
        }
    };

    /**
     * Blocks overlapping device info posts; it is cleared when any response arrives.
     */
    private boolean sendingDeviceInfo = false;

    /**
     * Set of notification ids used for notification id generation
     */
    private final Set<Integer> usedIds = new HashSet<Integer>();

    /**
     * A Runnable to run every 5 minutes that resends data to the {@link Peripheral}
     * when a sync is needed
     */
    private Runnable resyncChecker = new Runnable() {
        @Override
        public void run() {
            // needsSync is set when a file post fails. The flag is cleared right after resendData
            // is asked, without waiting for the resent data.
            if (connected && peripheralManager != null && SharedPreferencesUtil.needsSync(mPrefs)) {
                peripheralManager.resendData();
                SharedPreferencesUtil.setNeedsSync(mPrefs, false);
            }
            mHandler.postDelayed(resyncChecker, 300000L);
        }
    };

    /**
     * Waits for the device to finish its current data operation before a firmware update.
     * startOffload stores a completion action and arms a 60 s timeout. opStateChange completes on
     * IDLE and re-arms the timeout on SYNC, and the timeout formats the device. All state is
     * static, so only one offload is tracked and a new start replaces the old one.
     */
    private static class OffloadUtil {

        private static final String TAG = "OffloadUtil";

        private static final int OFFLOAD_TIMEOUT_MS = 60 * 1000;
        private static final Handler offloadHandler = new Handler();
        private static Runnable onOffloadComplete;
        private static PeripheralManager pm;
        private static boolean offloading = false;
        /**
         * Last operation status reported by the SDK. It starts as UNKNOWN, so a start before any
         * report waits for one.
         */
        private static BriratecOperationStatus opStatus = new BriratecOperationStatus(BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_UNKNOWN, 0);

        private static final Runnable onOffloadTimeout = new Runnable() {
            @Override
            public void run() {
                OffloadUtil.failOffload();
            }
        };


        /**
         * Clears any earlier timeout and replaces the completion action. If the last reported
         * status is already IDLE, it completes at once.
         */
        static synchronized void startOffload(Runnable onCompleteFunc, PeripheralManager manager) {
            Log.v(TAG, "Starting offload for firmware update");
            offloadHandler.removeCallbacksAndMessages(null);
            onOffloadComplete = onCompleteFunc;
            pm = manager;
            offloading = true;
            offloadHandler.postDelayed(onOffloadTimeout, OFFLOAD_TIMEOUT_MS);
            if (opStatus.type() == BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE) {
                completeOffload();
            }
        }

        /**
         * Records every status, offloading or not, so prepareFirmwareUpdate can read the latest
         * one. A SYNC status moves the timeout another 60 s out while data keeps moving.
         */
        static synchronized void opStateChange(BriratecOperationStatus newState) {
            opStatus = newState;
            if (offloading) {
                if (newState.type() == BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE) {
                    completeOffload();
                } else if (newState.type() == BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_SYNC) {
                    offloadHandler.removeCallbacksAndMessages(null);
                    offloadHandler.postDelayed(onOffloadTimeout, OFFLOAD_TIMEOUT_MS);
                }
            }
        }

        /**
         * The stored action runs before endOffload clears it.
         */
        private static synchronized void completeOffload() {
            Log.v(TAG, "Completing offload for firmware update");
            onOffloadComplete.run();
            endOffload();
        }

        /**
         * On timeout the device is formatted unless an update is already running, and the
         * completion action is discarded.
         */
        private static synchronized void failOffload() {
            Log.v(TAG, "Failing offload for firmware update");
            endOffload();
            if (pm != null && !pm.isUpdating()) {
                PeripheralManager.BriratecErrorCode status = pm.formatDevice();
                Log.v(TAG, "Formatted device with status " + status + " for firmware update");
            }
        }

        /**
         * Also clears checkingUpdate, so a later firmware check can start.
         */
        private static void endOffload() {
            offloadHandler.removeCallbacksAndMessages(null);
            offloading = false;
            onOffloadComplete = null;
            checkingUpdate.compareAndSet(true, false);
        }
    }

    /**
     * Holds the service weakly, so a queued message does not keep a destroyed service alive;
     * messages that arrive after it is collected are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<BackgroundService> mService;

        IncomingHandler(BackgroundService service) {
            mService = new WeakReference<BackgroundService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final BackgroundService service = mService.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

    /**
     * Dispatches client requests by msg.what on the main looper. Each case reads its input from
     * arg1, obj or the data bundle and answers, if at all, through sendMessage.
     */
    private void handleMessage(Message msg) {
        Bundle messageBundle = msg.getData();
        switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                // A new client triggers a push of current activity and goals to every client, the
                // new one included.
                if (msg.replyTo != null) {
                    mClients.add(msg.replyTo);
                    updateClients();
                }
                break;
            case MSG_UNREGISTER_CLIENT:
                if (msg.replyTo != null) {
                    mClients.remove(msg.replyTo);
                }
                break;
            // Global alert messages are fetched at most once per 86,400,000 ms (24 hours) after
            // the last fetch.
            case 49:
                long now = System.currentTimeMillis();
                long lastFetched = SharedPreferencesUtil.getLastFetchedMessages(mPrefs);
                long deltaTime = now - lastFetched;
                if (deltaTime >= 86400000L) {
                    getGlobalAlertMessages();
                } else {
                    Log.i(TAG, "not time to check for global messages yet");
                }
                break;
            case 1700:
                getGeneralNotificationSettingsRequest();
                break;
            case 1701:
                // The enabled-app list arrives in msg.obj and is posted as its string form.
                String enabledAppsJSON = msg.obj.toString();
                postGeneralNotificationSettingsRequest(enabledAppsJSON);
                break;
            case 1703:
                getNotificationSettingsRequest();
                break;
            case 1704:
                postNotificationSettingsRequest();
                break;
            case 1014:
                updateClients();
                break;
            case 1015:
                // Sets the probability used by tryPostingHeartbeatFile.
                heartbeatPostProbability = messageBundle.getFloat("prob");
                break;
            case 1028:
                forceRollOver();
                break;
            case 1043:
                // arg1 0 turns interactive mode off; any other value turns it on.
                if (msg.arg1 == 0) {
                    stopInteractive();
                } else {
                    startInteractive();
                }
                break;
            case 1029:
                // Activity from a client takes the same path as device activity, flagged as not
                // coming from the device.
                ActivityData ad = (ActivityData) messageBundle.getSerializable("activityData");
                updatePedoActivity(ad.getWalkCount(), ad.getRunCount(), ad.getStairCount(), ad.getActivitySeconds(), ad.getDistance(), ad.getCalories(), false);
                break;
            case 1030:
                messageBundle = msg.getData();
                String firstName = messageBundle.getString("first");
                String lastName = messageBundle.getString("last");

                // Profile edits (1030 to 1034 and 1040) change the in-memory user and record the
                // change in changesMap. Nothing is persisted or sent until 1035 or 1045.
                user.setFirstName(firstName);
                user.setLastName(lastName);

                changesMap.put("firstName", firstName);
                changesMap.put("lastName", lastName);
                break;
            case 1031:
                double weight = messageBundle.getDouble("weight");
                user.getProfile().setWeight(weight);
                changesMap.put("weight", weight);
                break;
            case 1032:
                double height = messageBundle.getDouble("height");
                user.getProfile().setHeight(height);
                changesMap.put("height", height);
                break;
            case 1033:
                user.getProfile().setGender(msg.arg1);
                changesMap.put("gender", msg.arg1);
                break;
            case 1034:
                user.getProfile().setUnits(msg.arg1);
                changesMap.put("units", msg.arg1);
                break;
            case 1035:
                // Persists the user locally only; sending to the server is request 1045.
                Log.i(TAG, "User: PEDOMETER_MSG_TYPE_PERSIST_USER " + user.getPebbleId());
                SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
                break;
            case 1036:
                int amount = msg.arg1;
                // Spends arg1 energy units and sends the new energy balance to clients.
                user.getMotionState().getEnergyData().consumeEnergy(amount);
                sendUpdatedEnergy(user.getMotionState().getEnergyData());
                break;
            case 1037:
                sendUpdatedEnergy(user.getMotionState().getEnergyData());
                break;
            case 1038:
                messageBundle = msg.getData();
                GemsData gemsData = (GemsData) messageBundle.getSerializable("gems");
                if (gemsData != null) {
                    user.setGemsData(gemsData);
                    // Gems go to the same "user" preferences as mPrefs, through a freshly fetched
                    // handle.
                    SharedPreferences sharedPrefs = getSharedPreferences("user", MODE_PRIVATE);
                    Log.i(TAG, "User: PEDOMETER_MSG_TYPE_UPDATE_GEMS " + user.getPebbleId());
                    SharedPreferencesUtil.putUserIntoSharedPref(sharedPrefs, user);
                }
                break;
            case 1039:
                sendUpdatedGems(user.getGemsData());
                break;
            case 1040:
                double strideLength = messageBundle.getDouble("stride");
                user.getProfile().setStrideLength(strideLength);
                changesMap.put("strideLength", strideLength);
                break;
            case 1042:
                if (peripheralManager != null) {
                    peripheralManager.getConnectedDeviceInfo();
                }
                break;
            case 1044:
                if (peripheralManager != null) {
                    // The boolean extra (default true) goes to removeUser. The server
                    // deregistration follows whether or not a manager exists.
                    peripheralManager.removeUser(messageBundle.getBoolean("boolean", true));
                }
                sendDeregisterDevice();
                break;
            case 1045:
                // arg1 1 asks for a success or failure reply once the server answers. The SDK gets
                // the updated profile at once either way.
                boolean shouldNotify = msg.arg1 == 1;
                pushUserSettingsToServer(shouldNotify);
                if (peripheralManager != null) {
                    Log.i(TAG, "updating user from message");
                    peripheralManager.updateUser(user.toSDKUser());
                }
                break;
            case 1046:
                logOut();
                break;
            case 1049:
                Log.d(TAG, "BackgroundService received install firmware update message");
                // An install is refused while another update runs. Below 10% battery, clients get
                // both a failure message and a debug error.
                if (peripheralManager != null && !peripheralManager.isUpdating()) {
                    if (peripheralManager.getBattery() < BATTERY_NEEDED_FOR_UPDATE) {
                        sendFirmwareUpdateFailedMessage(null);
                        sendErrorMessageToActivity(R.string.update_failed, "There is insufficient battery life needed for an update.", true);
                        break;
                    }
                    String fileName = messageBundle.getString("bundle_filename");
                    FileManager fileManager = FileManager.getInstance(this);
                    if (fileManager != null && fileManager.fileExists(fileName)) {
                        // switch the update user to english if their language is set to italian
                        if (user.toSDKUser().getLanguage().equals(BriratecUserProfile.Language.BRIRATEC_LANG_ITALIAN)) {
                            // OTACompleted restores the user's own language profile when the
                            // update finishes.
                            peripheralManager.updateUser(user.toSDKEnglishUser());
                        }
                        fileManager.setCurrentOTAFile(fileName);
                        // The SDK takes the file name with a leading slash. UpdateManager gets the
                        // start result in every case; clients hear about it only when it is not
                        // OK.
                        PeripheralManager.BriratecErrorCode updateStarted = peripheralManager.runUpdateWithFileName("/" + fileName);
                        UpdateManager.getInstance().onStartUpdateResult(updateStarted);
                        lastOtaStatusUpdate = System.currentTimeMillis();
                        if (updateStarted != PeripheralManager.BriratecErrorCode.BRIRATEC_OK) {
                            sendFirmwareUpdateFailedMessage("could not start update with error: " + updateStarted);
                            sendErrorMessageToActivity(R.string.update_failed, "Could not start update because runUpdateWithFileName returned error " + updateStarted + ".", true);
                        }
                    } else {
                        sendFirmwareUpdateFailedMessage("file missing");
                        sendErrorMessageToActivity(R.string.update_failed, "Could not start update because the file doesn't exist", true);
                    }
                }
                break;
            case 1060:
                if (peripheralManager != null) {
                    peripheralManager.enableSleepTrackingMode();
                }
                break;
            case 1061:
                if (peripheralManager != null) {
                    peripheralManager.disableSleepTrackingMode();
                }
                break;
            case 1070:
                // -1 is reported when there is no manager, and evaluateBatteryPercent then decides
                // on the low-battery reminder.
                int batteryPercent = -1;
                if (peripheralManager != null) {
                    batteryPercent = peripheralManager.getBattery();
                }
                sendBatteryPercent(batteryPercent);
                evaluateBatteryPercent(batteryPercent);
                break;
            case 1080:
                Log.i(TAG, "Resetting bluetooth at user request");
                if (peripheralManager != null) {
                    // Starts the reset sequence that mBluetoothReceiver completes.
                    bluetoothIsResetting = true;
                    peripheralManager.disableBluetooth();
                }
                break;
            case 1090:
                if (peripheralManager != null) {
                    sendDeviceInfo();
                }
                break;
            case 1100:
                if (peripheralManager != null) {
                    sendDeviceStatus();
                    // A client that binds gets the full picture: device status, a searching notice
                    // if a scan is running, and the sleep tracking mode, with any state other than
                    // ON reported as off.
                    PeripheralManager.SleepTrackingState sleepState = peripheralManager.getSleepTrackingState();
                    if (peripheralManager.isSearching()) {
                        Log.d(TAG, "Bound while searching, sending searching message");
                        onSearching();
                    }
                    switch (sleepState) {
                        case BRIRATEC_SLEEP_TRACKING_ON:
                            sendCurrentSleepMode(true);
                            break;
                        case BRIRATEC_SLEEP_TRACKING_OFF:
                        default:
                            sendCurrentSleepMode(false);
                            break;
                    }
                }
                break;
            case 1218:
                if (peripheralManager != null) {
                    peripheralManager.disconnect();
                }
                break;
            case 1010:
                addGoal((Goal) messageBundle.getSerializable("goal"));
                break;
            case 1011:
                removeGoal((Goal) messageBundle.getSerializable("goal"));
                break;
            case 2040:
                Log.d(TAG, "Register has been called (connect)");
                messageBundle = msg.getData();
                if (peripheralManager != null) {
                    Peripheral peripheral = (Peripheral) messageBundle.getSerializable("bundle_peripheral");
                    // PLAY devices connect at once; every other device is first checked against
                    // the server's feature set for its serial.
                    PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(peripheral.getName());
                    switch (device) {
                        case PLAY:
                            peripheralManager.connect((Peripheral) messageBundle.getSerializable("bundle_peripheral"), true, getCurrentBriratecActivityData());
                            break;
                        default:
                            ensureDeviceAllowedAndConnect(peripheral);
                            break;
                    }
                }
                break;
            case 2042:
                if (peripheralManager != null) {
                    peripheralManager.stopScan();
                }
                break;
            case 2041:
                // A fresh scan may connect to the registered device again.
                scanFoundTarget = false;
                if (peripheralManager != null) {
                    peripheralManager.scan();
                }
                break;
            case 2043:
                connectToRegisteredDevice();
                break;
            case 2044:
                Log.d(TAG, "Register has been called (register)");
                if (peripheralManager != null) {
                    messageBundle = msg.getData();
                    // Registration scans for the device that shows the given code.
                    String code = messageBundle.getString("register_touch_bundle_code");
                    peripheralManager.scanForCode(code);
                } else {
                    Log.e(TAG, "PeripheralManager is null");
                }
                break;
            // These codes are accepted and ignored.
            case 58:
            case 1219:
            case 1220:
                break;
            case 2030:
                Log.d(TAG, "Activity requesting firmware update.");
                // Runs the firmware check with the currently connected device info, which may be
                // null.
                checkFirmwareFile(peripheralManager.getConnectedDeviceInfo());
                break;
            case 1302:
                saveGoals(messageBundle);
                break;
            case 64:
                getSnidFromParse();
                break;
            case 55:
                formatAttachedDevice();
                break;
            case 57:
                flushMessageLogs();
                break;
            case 1400:
                // arg1 1 resets the weather step baseline and logs the toggle as on; any other
                // value clears the stored weather state and logs it as off.
                if (msg.arg1 == 1) {
                    resetWeatherAlerts();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.WEATHER_ALERTS_TOGGLE_ON);
                } else {
                    cancelWeatherAlerts();
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.WEATHER_ALERTS_TOGGLE_OFF);
                }
                break;
            case 1401:
                // arg1 0 locates the phone first; otherwise the client supplies latitude and
                // longitude in the bundle.
                if (msg.arg1 == 0) {
                    requestLocationForForecast();
                } else {
                    double lat = msg.getData().getDouble("latitude");
                    double lon = msg.getData().getDouble("longitude");
                    requestForecast(lat, lon);
                }
                break;
            case 1500:
                // Unsynced alarms go to the server first. The device sync runs only while
                // connected; otherwise the client gets a failure at once.
                AlarmUtil.pushUnsyncedAlarmsToServer(this);
                if (connected) {
                    syncAlarmsToDevice();
                } else {
                    sendAlarmsSyncResult(false, R.string.alarm_disconnected);
                }
                break;
            default:
                Log.w(TAG, "Background service received unknown message type " + msg.what);
        }
    }

    /**
     * Code 1071 carries the device battery percent in arg1, or -1 when it is unknown.
     */
    private void sendBatteryPercent(int batteryPercent) {
        Message message = Message.obtain();
        message.what = 1071;
        message.arg1 = batteryPercent;
        sendMessage(message);
    }

    /**
     * Shows a low-battery reminder at most once every four hours while the battery stays low. Once
     * the battery is no longer low, the reminder time is reset to UNSET, so the next low reading
     * reminds at once.
     */
    private void evaluateBatteryPercent(int batteryPercent) {
        final PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(user.getPebbleId());
        if (PeripheralUtil.hasLowBattery(batteryPercent, device)) {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    long reminderTime = SharedPreferencesUtil.getBatteryLevelReminderTime(mPrefs);
                    // Reminds when the stored time is not the SEEN marker and is either UNSET or
                    // already past. The preferences read runs off the main thread.
                    return reminderTime != SharedPrefsConstants.BATTERY_LEVEL_REMINDER_SEEN && (reminderTime == SharedPrefsConstants.BATTERY_LEVEL_REMINDER_UNSET || reminderTime <= System.currentTimeMillis());
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        // The next reminder is 4 * 60 * 60 * 1000 = 14,400,000 ms from now.
                        long time = System.currentTimeMillis() + (1000 * 60 * 60 * 4);
                        SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, time);
                        Message message = Message.obtain();
                        message.what = 1072;
                        // Clients get the device's name resource id in arg1 so they can show the
                        // same warning.
                        message.arg1 = device.getNameId();
                        sendMessage(message);
                        Notification notification = new NotificationCompat.Builder(BackgroundService.this)
                                .setContentTitle(getString(R.string.battery_warning))
                                .setContentText(String.format(getString(R.string.battery_warning_message), getString(device.getNameId())))
                                .setSmallIcon(R.drawable.icon_notification)
                                .setContentIntent(PendingIntent.getActivity(BackgroundService.this, 0,
                                        new Intent(BackgroundService.this, BriratecMainActivity.class), 0)).build();
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notificationManager.notify(0, notification);
                    }
                }
            };
            task.execute();
        } else {
            SharedPreferencesUtil.setBatteryLevelReminderTime(mPrefs, SharedPrefsConstants.BATTERY_LEVEL_REMINDER_UNSET);
        }
    }

    /**
     * Code 1091 carries battery level, device info (live, or last saved), device id and last sync
     * time. The last sync is this session's last activity update when there has been one, else the
     * stored value.
     */
    private void sendDeviceInfo() {
        if (peripheralManager != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("bundle_battery_level", peripheralManager.getBattery());
            DeviceInfo deviceInfo = peripheralManager.getConnectedDeviceInfo();
            if (deviceInfo == null) {
                deviceInfo = SharedPreferencesUtil.getDeviceInfo(this);
            }
            bundle.putSerializable("bundle_device_info", deviceInfo);
            bundle.putString("bundle_peripheral", user.getPebbleId());
            if (lastActivityUpdated > 0) {
                bundle.putLong("bundle_last_sync", lastActivityUpdated);
            } else {
                bundle.putLong("bundle_last_sync", SharedPreferencesUtil.getLastSync(this));
            }
            Message message = Message.obtain();
            message.setData(bundle);
            message.what = 1091;
            sendMessage(message);
        }
    }

    /**
     * Code 1101. Vendor, manufacturer and firmware fields are added only when device info and both
     * ids are known.
     */
    private void sendDeviceStatus() {
        if (peripheralManager != null) {
            Message message = Message.obtain();
            message.what = 1101;
            Bundle bundle = new Bundle();
            boolean hasDeviceInfo = false;
            if (peripheralManager != null) {
                hasDeviceInfo = peripheralManager.getConnectedDeviceInfo() != null;
                bundle.putBoolean("has_device_info", hasDeviceInfo);
                if (peripheralManager.getVendorID() != null && peripheralManager.getManufacturerID() != null && hasDeviceInfo) {
                    bundle.putInt("vendorId", peripheralManager.getVendorID().ordinal());
                    bundle.putInt("manufacturerId", peripheralManager.getManufacturerID().ordinal());
                    bundle.putString("string", peripheralManager.getConnectedDeviceInfo().getMcuSW());
                }
            }
            bundle.putBoolean("connection_status", connected);
            // A nonzero lastActivityUpdated is also stored as the persisted last sync, so the
            // value survives a restart.
            if (lastActivityUpdated == 0) {
                bundle.putLong("last_sync", SharedPreferencesUtil.getLastSync(this));
            } else {
                SharedPreferencesUtil.setLastSync(this, lastActivityUpdated);
                bundle.putLong("last_sync", lastActivityUpdated);
            }
            bundle.putInt("battery_level", peripheralManager.getBattery());
            message.setData(bundle);
            sendMessage(message);
        }
    }

    /**
     * Sends earned points and the percent progress between the current and next level thresholds
     * as a custom activity. Example: earned 150, current 100 and next 200 give 50 / 100 = 0.5, so
     * progress 50.
     */
    private void sendSonicStatus() {
        if (user != null && user.getExtra("sonicStatus") != null) {
            Extra sonicStatus = user.getExtra("sonicStatus");
            int value = sonicStatus.getInt("earnedPoints", 0);
            long numerator = sonicStatus.getLong("earnedPoints", 0) - sonicStatus.getLong("currentMachPointsRequired", 0);
            long denominator = sonicStatus.getLong("nextMachPointsRequired", 0) - sonicStatus.getLong("currentMachPointsRequired", 0);
            double percentProgress = (double) numerator / (double) denominator;
            int progress = (int) (percentProgress * 100);
            peripheralManager.setCustomActivity(value, progress);
        }
    }

    /**
     * Pushes the current daily activity, and the goals when any exist, to all clients.
     */
    private void updateClients() {
        if (user != null) {
            sendActivityData(user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
        }
        if (currentGoals != null && currentGoals.size() > 0) {
            sendGoals(currentGoals);
        }
    }

    /**
     * Daily activity converted to the SDK form, passed to every connect call.
     */
    private BriratecActivityData getCurrentBriratecActivityData() {
        ActivityData activityData = user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        return activityData.toSdkActivityData();
    }

    /**
     * Starts a new day on request 1028 even when the date has not changed.
     */
    public void forceRollOver() {
        Log.i(TAG, "forcing roll over");
        if (user != null) {
            Log.i(TAG, "forcing roll over user not null");
            if (user.getMotionState() != null) {
                Log.i(TAG, "forcing roll over motion state not null");
                rollover(user.getMotionState());
            }
        }
    }

    /**
     * Removes the goal with the same id and prunes any other goal with no seconds left. The timer
     * stops only when no remaining goal still has time.
     */
    private void removeGoal(Goal g) {
        Boolean killTimer = true;
        if (currentGoals != null && currentGoals.size() > 0) {
            for (int i = currentGoals.size() - 1; i >= 0; i--) {
                final Goal goal = currentGoals.get(i);
                if (goal.getGoalId() == g.getGoalId()) {
                    currentGoals.remove(goal);
                } else {
                    if (goal.getSecRemaining() > 0) {
                        killTimer = false;
                    } else {
                        currentGoals.remove(goal);
                    }
                }
            }
            if (killTimer) {
                goalHandler.removeCallbacks(mUpdate);
            }
        }
    }

    /**
     * Logs the goal start, snapshots today's activity as the goal's baseline when a paired user
     * has motion state, and starts the expiry timer only for goals with time remaining.
     */
    private void addGoal(Goal g) {
        if (currentGoals == null) {
            currentGoals = new ArrayList<Goal>();
        }
        // log it
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("challengeID", String.valueOf(g.getGoalId()));
        LoggingManager.logSessionStart(LoggingManager.LOGSESSION.CHALLENGE, params);

        if (user != null && user.hasPebbleId() && user.getMotionState() != null) {
            Log.i(TAG, "setting initial activity data");
            g.setInitialActivityData(user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY));
        }
        else {
            Log.i(TAG, " not setting initial activity data");
        }

        currentGoals.add(g);

        if (g.getSecRemaining() > 0) {
            goalHandler.post(mUpdate);
        }
    }

    /**
     * Turns interactive mode on only once. The flag is set only after the SDK is asked, so a call
     * made without a paired user can be retried later.
     */
    private void startInteractive() {


        if (!isInteractive) {
            if (user == null) {
                user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
            }
            if (peripheralManager != null && user != null && user.hasPebbleId()) {
                Log.i(TAG, "enabling interactive mode");
                peripheralManager.enableInteractiveMode();
                isInteractive = true;
            }
        } else {
            Log.i(TAG, "interactive mode already on");
        }

    }

    /**
     * The flag is cleared even without a manager, so the mode always reads off afterwards.
     */
    private void stopInteractive() {
        if (isInteractive) {
            if (peripheralManager != null) {
                Log.i(TAG, "disabling interactive mode");

                peripheralManager.disableInteractiveMode();
            }
            isInteractive = false;
        } else {
            Log.i(TAG, "interactive mode already off");
        }
    }

    /**
     * Central path for new activity numbers. It makes sure there is a user and motion state,
     * starts a new day if the date changed, stores the counts, updates energy, fires the daily
     * 500-step event and maybe a weather request, then tells clients and schedules a save.
     */
    private void updatePedoActivity(int walkingIn, int runningIn, int stairsIn, double activityTimeIn, double distanceIn, double caloriesIn, boolean pebble) {

        Log.i("PEDO", "stats: " + walkingIn + "," + runningIn + "," + stairsIn + "," + activityTimeIn + "," + distanceIn + "," + caloriesIn);

        // With no user in memory or in preferences, the user is logged out and the update is
        // dropped.
        if (user == null) {
            user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
            if (user == null) {
                Log.e("TerminateUtil", "no user available in updatePedoActivity");
                TerminateUtil.logoutUser(this);
                return;
            }
        }

        Motion motionState = user.getMotionState();
        if (motionState == null) {
            Log.d(TAG, "no motion state. creating new motion state");
            motionState = new Motion();
            user.setMotionState(motionState);
        }

        ActivityData activityData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        String currentDate = DateUtil.getCurrentDateAsString();
        if (!currentDate.equals(activityData.getActivityDate())) {
            Log.d(TAG, "new day detected in updatePedoActivity, calling newDay");
            rollover(motionState);
            // Re-read after the rollover, so the counts go into the new day's entry.
            activityData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
            // The heartbeat file is only considered on a rollover detected here.
            tryPostingHeartbeatFile();

        }
        activityData.setActivityData(walkingIn, runningIn, stairsIn, activityTimeIn, caloriesIn, distanceIn);
        Energy e = motionState.getEnergyData();
        e.updatePebbleCreatedEnergy(walkingIn, runningIn, stairsIn);


        // The 500-step event is logged once per day, because the stored date becomes today's after
        // the first time.
        if (activityData.getStepCount() >= 500) {
            SharedPreferences sharedPref = getSharedPreferences("user", MODE_PRIVATE);
            String date = SharedPreferencesUtil.getLast500DailyStepsDate(sharedPref);
            String today = DateUtil.getCurrentDateAsString();

            if (!date.equals(today)) {
                LoggingManager.logEvent(LoggingManager.LOGEVENT.HAS_500_STEPS_TODAY);
                SharedPreferencesUtil.reached500DailySteps(sharedPref, today);
            }

        }

        // Weather checks need the touch setting on, the check_weather_steps flag (default true)
        // and no request already running.
        if (SharedPreferencesUtil.getTouchSetting(mPrefs, "weather_alerts_on") && mPrefs.getBoolean("check_weather_steps", true) && !requestingWeather) {

            Calendar now = Calendar.getInstance();
            int hourOfDay = now.get(Calendar.HOUR_OF_DAY);

            // From 05:00 on, a step delta of 100 or more from SharedPreferencesUtil clears the
            // stored alert values and requests location; requestingWeather blocks repeats until
            // the forecast answers.
            if (hourOfDay >= 5) {

                int currentSteps = activityData.getStepCount();
                int stepDelta = SharedPreferencesUtil.getWeatherStepDelta(mPrefs, currentSteps);
                if (stepDelta >= 100) {
                    Log.i(TAG, "requesting weather alert");
                    requestingWeather = true;
                    cancelWeatherAlerts();
                    requestLocationForForecast();
                }
            }
        }
        sendActivityData(activityData);
        sendUpdatedEnergy(user.getMotionState().getEnergyData());
        // At most one save is pending per minute: the first update after timeOfNextSave posts a
        // save 60 s out and moves timeOfNextSave 60 s ahead.
        if (System.currentTimeMillis() > timeOfNextSave) {
            timeOfNextSave = System.currentTimeMillis() + (ONE_MINUTE);
            mHandler.postDelayed(saveActivityForUserRunnable, ONE_MINUTE);
        }
    }

    /**
     * Code 1011 carries the energy object under "energy".
     */
    private void sendUpdatedEnergy(Energy e) {
        Message msg = Message.obtain();
        msg.what = 1011;
        Bundle bundle = new Bundle();
        bundle.putSerializable("energy", e);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Code 1214 carries the gems data under "gems".
     */
    private void sendUpdatedGems(GemsData g) {
        Message msg = Message.obtain();
        msg.what = 1214;
        Bundle bundle = new Bundle();
        bundle.putSerializable("gems", g);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Code 1007 carries a goal under "goal".
     */
    private void sendGoalCompleted(Goal g) {
        Message msg = Message.obtain();
        msg.what = 1007;
        Bundle bundle = new Bundle();
        bundle.putSerializable("goal", g);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Code 1008 carries an expired goal under "goal"; mUpdate sends it.
     */
    private void sendGoalExpired(Goal g) {
        Message msg = Message.obtain();
        msg.what = 1008;
        Bundle bundle = new Bundle();
        bundle.putSerializable("goal", g);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Fetches the user's tile goals. On HTTP 200, missing fields fall back to GoalConstants
     * defaults, the user is persisted, the device gets the new milestones and activity goal, and
     * clients get the six values as code 1300.
     */
    private void loadGoals() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            String responseString = resultData.getString("response_string");
                            JSONObject jsonObject = new JSONObject(responseString);
                            user.setGoalSteps(jsonObject.optLong("tile_goal_steps", GoalConstants.STEPS));
                            user.setGoalCalories(jsonObject.optDouble("tile_goal_calories", GoalConstants.CALORIES));
                            user.setGoalDistance(jsonObject.optDouble("tile_goal_distance", GoalConstants.KILOMETERS));
                            user.setGoalMinutes(jsonObject.optDouble("tile_goal_time", GoalConstants.MINUTES));
                            user.setGoalSleep(jsonObject.optDouble("tile_goal_sleep", GoalConstants.SLEEP_MINUTES));
                            user.setGoalStairs(jsonObject.optLong("tile_goal_stairs", GoalConstants.STAIRS));
                            saveAndPersistUser();
                            BriratecMilestoneGroup newMilestones = user.getMilestones();
                            setActivityGoal(newMilestones.getGoal(preferredGoal));
                            setMilestones(newMilestones);
                            Message message = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putLong("tile_goal_steps", user.getGoalSteps());
                            bundle.putDouble("tile_goal_calories", user.getGoalCalories());
                            bundle.putDouble("tile_goal_distance", user.getGoalDistance());
                            bundle.putDouble("tile_goal_time", user.getGoalMinutes());
                            bundle.putDouble("tile_goal_sleep", user.getGoalSleep());
                            bundle.putLong("tile_goal_stairs", user.getGoalStairs());
                            message.what = 1300;
                            message.setData(bundle);
                            sendMessage(message);
                        } catch (JSONException e) {
                            // A malformed response is reported to Crashlytics and the previous
                            // goals stay in place.
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;
                    default:
                        Log.e(TAG, resultData.getString("response_string"));
                }
            }
        };
        APIAccessUtil.loadGoals(user, resultReceiver);
    }

    /**
     * Missing bundle values become -1. The device gets the new milestones at once, with distance
     * converted to imperial miles, while the server gets the unconverted distance. A successful
     * post reloads goals, so the device and clients end up with the server's values.
     */
    private void saveGoals(Bundle bundle) {
        Log.i(TAG, "Saving goals and milestones");
        long steps = bundle.getLong("tile_goal_steps", -1);
        double time = bundle.getDouble("tile_goal_time", -1);
        double calories = bundle.getDouble("tile_goal_calories", -1);
        double distance = bundle.getDouble("tile_goal_distance", -1);
        double sleep = bundle.getDouble("tile_goal_sleep", -1);
        long stairs = bundle.getLong("tile_goal_stairs", -1);

        BriratecMilestoneGroup newMilestones = new BriratecMilestoneGroup(steps, WeightsAndMeasuresUtil.convertToImperialMiles(distance), time, calories, stairs, sleep);
        setMilestones(newMilestones);
        setActivityGoal(newMilestones.getGoal(preferredGoal));

        ExtendedResultReceiver extendedResultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        loadGoals();
                        break;
                    default:
                        Log.e(TAG, resultData.getString("response_string"));
                }
            }
        };
        APIAccessUtil.postGoals(this, user, extendedResultReceiver, steps, distance, calories, time, sleep, stairs);
    }

    /**
     * Writes the user to preferences, then sends it to clients as code 1047, so every change made
     * through here reaches both.
     */
    private void saveAndPersistUser() {
        SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
        Message msg = Message.obtain();
        msg.what = 1047;
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Persists locally first, then posts changesMap. The map is cleared after any response,
     * success or failure.
     */
    private void pushUserSettingsToServer(final boolean shouldReturn) {
        saveAndPersistUser();
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                Message callback;
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK: // All good
                        // Clients get 1082 on success and 1084 on failure, but only when the
                        // caller asked for a reply.
                        if (shouldReturn) {
                            callback = Message.obtain();
                            callback.what = 1082;
                            sendMessage(callback);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to push user settings, http code:" + resultCode);
                        if (shouldReturn) {
                            callback = Message.obtain();
                            callback.what = 1084;
                            sendMessage(callback);
                        }
                        break;
                }
                changesMap.clear();
            }
        };
        APIAccessUtil.postUserChanges(this, user, resultReceiver, changesMap);
    }

    /**
     * Asks the server to log out. On 200 the stored user is removed and the service stops itself.
     * In every case the device is disconnected and clients get code 1048 with the success flag.
     */
    private void logOut() {
        ResultReceiver resultReceiver = new ResultReceiver(mHandler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK: // All good
                        cleanHouse();
                        stopSelf();
                        break;
                    default:
                        sendErrorMessageToActivity(R.string.error, getString(R.string.error_offline), false);
                }
                if (peripheralManager != null) {
                    peripheralManager.disconnect();
                }
                Message message = Message.obtain();
                message.what = 1048;
                Bundle bundle = new Bundle();
                bundle.putBoolean("boolean", resultCode == HttpURLConnection.HTTP_OK);
                message.setData(bundle);
                sendMessage(message);
            }
        };
        APIAccessUtil.logOut(this, user, "", resultReceiver);
    }

    /**
     * Removes the stored user from the "user" preferences.
     */
    private void cleanHouse() {
        SharedPreferences prefs = getSharedPreferences("user",
                MODE_PRIVATE);
        SharedPreferencesUtil.removeUserFromSharedPref(prefs);
    }

    /**
     * Needs a paired peripheral and user, no running update, a known device type and a
     * FileManager. The caller that sets checkingUpdate either prepares an already downloaded file
     * or asks FirmwareUpdateUtil to fetch one. Callers that arrive during a check only re-report a
     * downloaded file.
     */
    private void checkFirmwareFile(final DeviceInfo info) {
        if (pairedPeripheral == null || !user.hasPebbleId()) {
            Log.w(TAG, "Skipping firmware update check; no pairedPeripheral or no user pebbleId");
            return;
        }
        if (peripheralManager.isUpdating()) {
            Log.w(TAG, "Skipping firmware update check; already updating");
            return;
        }
        PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(user.getPebbleId());
        FileManager fileManager = FileManager.getInstance(this);
        if (fileManager != null) {
            if (device == null) {
                // An unknown device type is recorded in Crashlytics as deviceId, and the check
                // stops without touching checkingUpdate.
                Crashlytics.getInstance().core.setString("deviceId", user.getPebbleId());
                return;
            } else {
                final String fileName = getString(device.getFileNameId());
                final int nameId = device.getNameId();
                if (checkingUpdate.compareAndSet(false, true)) {
                    Log.d(TAG, "Checking for firmware updates...");
                    if (fileManager.hasNewFile(fileName)) {
                        prepareFirmwareUpdate(fileName, nameId);
                    } else {
                        // FirmwareUpdateUtil reports back through onFirmwareSearchComplete and
                        // onFirmwareUpdateReady.
                        FirmwareUpdateUtil.updateFirmwareFile(this, BackgroundService.this, user, fileName, nameId, info);
                    }
                } else {
                    Log.w(TAG, "Skipping firmware update check; already checking for update");
                    if (fileManager.hasNewFile(fileName)) {
                        sendFirmwareUpdateFound(true, device.getNameId());
                    }
                }
            }
        }
    }

    /**
     * Decides whether a downloaded update can be offered now. Clients always learn that an update
     * exists. The install prompt is sent only when connected, at 10% battery or more, with the
     * device reporting IDLE. A busy device is given time through OffloadUtil, and this method runs
     * again 3 s after the offload completes.
     */
    private void prepareFirmwareUpdate(final String fileName, final int nameId) {
        Log.d(TAG, "Firmware update file available, checking preconditions");
        // Firmware file is ready for update; tell the clients an update was found
        sendFirmwareUpdateFound(true, nameId);
        if (!peripheralManager.isConnected()) {
            Log.w(TAG, "Suppressing firmware update prompt; not connected");
            checkingUpdate.compareAndSet(true, false);
        } else {
            // Must have at least BATTERY_NEEDED_FOR_UPDATE percent battery life
            final int battery = peripheralManager.getBattery();
            if (battery < BATTERY_NEEDED_FOR_UPDATE) {
                Log.w(TAG, "Suppressing firmware update prompt; low battery (" + battery + "%)");
                checkingUpdate.compareAndSet(true, false);
            } else {
                final BriratecOperationStatus curStatus = OffloadUtil.opStatus;
                if (curStatus.type() != BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_IDLE) {
                    Log.w(TAG, "Suppressing firmware update prompt; not empty op status (" + curStatus.toString());
                    // Unless the device is syncing or authenticating, it is asked to resend its
                    // data first.
                    if (curStatus.type() != BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_SYNC
                            && curStatus.type() != BriratecOperationStatus.BriratecOperationType.BRIRATEC_OPERATION_AUTH) {
                        peripheralManager.resendData();
                    }
                    OffloadUtil.startOffload(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mHandler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    prepareFirmwareUpdate(fileName, nameId);
                                                }
                                            },
                                            UPDATE_DELAY_MS
                                    );
                                }
                            },
                            peripheralManager
                    );
                } else {
                    // The flag is released before the prompt, so a new check can follow.
                    checkingUpdate.compareAndSet(true, false);
                    sendFirmwareUpdateReadyNotification(fileName, nameId);
                }
            }
        }
    }

    /**
     * Reports the result of a firmware search to clients.
     */
    @Override
    public void onFirmwareSearchComplete(boolean hasUpdate, int nameId) {
        sendFirmwareUpdateFound(hasUpdate, nameId);
    }

    /**
     * A newly downloaded file goes through the same precondition checks.
     */
    @Override
    public void onFirmwareUpdateReady(final String fileName, final int nameId) {
        prepareFirmwareUpdate(fileName, nameId);
    }

    /**
     * Releases checkingUpdate and sends code 1050 with arg1 1054 and the error text, which may be
     * null.
     */
    private void sendFirmwareUpdateFailedMessage(String error) {
        checkingUpdate.compareAndSet(true, false);
        Message message = Message.obtain();
        message.what = 1050;
        message.arg1 = 1054;
        Bundle bundle = new Bundle();
        bundle.putString("string", error);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Posts a streaming activity snapshot, and a success refreshes the server stats. If the JSON
     * cannot be built, the error is logged and nothing is posted.
     */
    private void postActivityData(ActivityData activityData, Energy energy) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        Log.v(TAG, "ActivityData post successful");
                        getUpdatedStats();
                        break;
                    default:
                        Log.e(TAG, "ActivityData post failed with error code " + resultCode + " and response body " + BriratecRESTService.getResponseStringFromBundle(resultData));
                }
            }
        };
        try {
            JSONObject jsonObject = StreamingActivityUtil.makeStreamingDataJson(activityData, energy);
            APIAccessUtil.sendActivityDataUpdate(this, user, resultReceiver, jsonObject);
            logActivityData(jsonObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "problem sending activity data " + e.getMessage(), e);
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Prints activity data
     *
     * @param activityData The activity data, as a {@link String}.
     */
    private void logActivityData(String activityData) {
        String tag = "ActivityData";
        String utcTime = DateUtil.getCurrentTimeUTC();
        // The log tag carries the current UTC time. Device id, type and firmware come before the
        // JSON when they are known.
        tag = tag + ":" + utcTime;
        String message = "";
        if (user != null && user.hasPebbleId()) {
            message += "device id:" + user.getPebbleId() + "\n";
            message += "device type:" + PeripheralUtil.getDeviceFromPeripheralName(user.getPebbleId()) + "\n";
            if (peripheralManager != null && peripheralManager.getConnectedDeviceInfo() != null) {
                message += "fw version:" + peripheralManager.getConnectedDeviceInfo().getMcuSW() + "\n";
            }
        }
        message += activityData;
        Log.v(tag, message);
    }

    /**
     * Fetches aggregated stats after an activity post; a null body is ignored.
     */
    private void getUpdatedStats() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        String responseBody = BriratecRESTService.getResponseStringFromBundle(resultData);
                        if (responseBody != null) {
                            updateStats(responseBody);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to get updated stats, http code:" + resultCode);
                }
            }
        };
        APIAccessUtil.getUpdatedStats(this, user, resultReceiver);
    }

    /**
     * Replaces the weekly, all-time, personal-best, weekly personal-best and daily-average entries
     * whose keys are present; entries with absent keys keep their old values. The user is
     * persisted afterwards.
     */
    private void updateStats(String responseString) {
        // These locals shadow the fields; user is the same object as the field.
        SharedPreferences mPrefs = getSharedPreferences("user", MODE_PRIVATE);
        User user = this.user;
        if (user != null) {
            try {
                JSONObject responseJSONObject = new JSONObject(responseString);
                JSONObject statsJSONObject = responseJSONObject.getJSONObject("stats");
                if (statsJSONObject != null) {
                    Motion motionState = user.getMotionState();
                    if (motionState == null) {
                        motionState = new Motion();
                        user.setMotionState(motionState);
                    }
                    if (statsJSONObject.has("weeklyMotions")) {
                        JSONObject weekMotions = statsJSONObject.getJSONObject("weeklyMotions");
                        ActivityData activityData = new ActivityData(weekMotions);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_WEEKLY);
                    }
                    if (statsJSONObject.has("totalMotions")) {
                        JSONObject weekMotions = statsJSONObject.getJSONObject("totalMotions");
                        ActivityData activityData = new ActivityData(weekMotions);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_ALLTIME);
                    }
                    // A personal best needs both the total and the individual bests; either one
                    // alone is ignored.
                    if (statsJSONObject.has("bestMotions") && statsJSONObject.has("bestIndividualMotions")) {
                        JSONObject bestMotions = statsJSONObject.getJSONObject("bestMotions");
                        JSONObject bestIndividualMotions = statsJSONObject.getJSONObject("bestIndividualMotions");
                        ActivityData activityData = StatsActivityData.createStatsActivityData(bestMotions, bestIndividualMotions);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST);
                    }
                    if (statsJSONObject.has("bestWeeklyMotions") && statsJSONObject.has("bestIndividualWeeklyMotions")) {
                        JSONObject bestMotions = statsJSONObject.getJSONObject("bestWeeklyMotions");
                        JSONObject bestIndividualMotions = statsJSONObject.getJSONObject("bestIndividualWeeklyMotions");
                        ActivityData activityData = StatsActivityData.createStatsActivityData(bestMotions, bestIndividualMotions);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST_WEEKLY);
                    }
                    // The daily average needs both the totals and the day count.
                    if (statsJSONObject.has("totalMotionsForAverage") && statsJSONObject.has("numAvgDays")) {
                        JSONObject totalMotions = statsJSONObject.getJSONObject("totalMotionsForAverage");
                        int numAvgDays = statsJSONObject.getInt("numAvgDays");
                        ActivityData activityData = StatsActivityData.createAverageStatsActivityData(totalMotions, numAvgDays);
                        motionState.setActivityData(activityData, Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE);
                    }
                }
                SharedPreferencesUtil.putUserIntoSharedPref(mPrefs, user);
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
                Log.e(TAG, "problem with updateStats", e);
            }
        }
    }

    /**
     * Code 1200 carries the title string id in arg1, the text and a flag marking the error as
     * debug-mode only.
     */
    private void sendErrorMessageToActivity(int errorCode, String errorMessage, boolean debugModeOnly) {
        Log.e(TAG, "ErrorMessage: " + errorMessage);
        Message message = Message.obtain();
        message.what = 1200;
        message.arg1 = errorCode;
        Bundle bundle = new Bundle();
        bundle.putString("string", errorMessage);
        bundle.putBoolean("boolean", debugModeOnly);
        message.setData(bundle);
        sendMessage(message);
    }

    @Override
    public void receivedPacket() {
    }

    /**
     * Acts at most once per 1,000 ms. For a registered user whose device has not been found in
     * this scan, the first peripheral whose name equals the device's advertising name is connected
     * on mHandler. The found list always goes to clients as code 2221, keyed by that code's
     * string.
     */
    @Override
    public void foundDeviceCallback() {
        if (System.currentTimeMillis() - lastScanDelivered > 1000) { //delivers scan results every second
            lastScanDelivered = System.currentTimeMillis();
            //Get found peripherals
            final ArrayList<Peripheral> peripherals = new ArrayList<Peripheral>(peripheralManager.getFoundPeripherals().values());
            if (user.hasPebbleId() && !scanFoundTarget) {
                String advertisingName;
                // Advertising names are cached per device id where the cache exists.
                if (Build.VERSION.SDK_INT >= 13) {
                    advertisingName = advertisingNameCache.get(user.getPebbleId());
                    if (advertisingName == null) {
                        advertisingName = peripheralManager.getAdvertisingName(user.getPebbleId());
                        advertisingNameCache.put(user.getPebbleId(), advertisingName);
                    }
                } else {
                    advertisingName = peripheralManager.getAdvertisingName(user.getPebbleId());
                }

                for (final Peripheral peripheral : peripherals) {
                    if (advertisingName.equals(peripheral.getName())) {
                        scanFoundTarget = true;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                peripheralManager.connect(peripheral, true, getCurrentBriratecActivityData());
                                pairedPeripheral = peripheral;
                                // On a first reconnect without a stored address, the address is
                                // recorded and pushed to the server without a client reply.
                                if (!user.hasPeripheralAddress()) {
                                    if (peripheral.getAddress() != null) {
                                        Log.d(TAG, "Setting mac address on reconnect");
                                        user.setPeripheralAddress(peripheral.getAddress());

                                        changesMap.put("peripheralAddress", peripheral.getAddress());
                                        pushUserSettingsToServer(false);
                                    } else {
                                        Log.e(TAG, "Connected to peripheral without receiving its address.");
                                    }
                                }
                            }
                        });
                        break;
                    }
                }
            }
            Message msg = Message.obtain();
            msg.what = 2221;
            Bundle peripheralsBundle = new Bundle();
            peripheralsBundle.putSerializable(String.valueOf(msg.what), peripherals);
            msg.setData(peripheralsBundle);
            sendMessage(msg);
        }
    }

    /**
     * Device activity updates local state every time, but is posted to the server only once 15
     * minutes have passed since the last post. Example: after a post at 10:00, an update at 10:14
     * stays local and one at 10:16 posts.
     */
    @Override
    public void activityUpdated(BriratecActivityData activity) {
        updatePedoActivity((int) activity.getWalking(), (int) activity.getRunning(), (int) activity.getStairs(), activity.getActivitySeconds(), activity.getDistanceMiles(), activity.getCalories(), true);
        if (lastActivityPost + FIFTEEN_MINUTE < System.currentTimeMillis()) {
            Log.d(TAG, "postActivityData called from activityUpdated");
            ActivityData activityData = new ActivityData((int) activity.getWalking(), (int) activity.getRunning(), (int) activity.getStairs(), activity.getActivitySeconds(), activity.getCalories(), activity.getDistanceMiles());
            activityData.setActivityDate(DateUtil.getCurrentDateAsString());
            postActivityData(activityData, user.getMotionState().getEnergyData());
            lastActivityPost = System.currentTimeMillis();
        }
        lastActivityUpdated = System.currentTimeMillis();
        // Steps here are walking plus running, used only for the log line.
        long steps = activity.getWalking() + activity.getRunning();
        Log.d(TAG, "Updated Activity steps:" + steps + " distance:" + activity.getDistanceMiles() + " seconds:" + activity.getActivitySeconds() + " calories:" + activity.getCalories());

    }

    /**
     * The first progress report of an update (updateProgress -1) logs the begin event with today's
     * attempt count and starts the watchdog. Every report refreshes lastOtaStatusUpdate and sends
     * code 1050/1051 with the percentage.
     */
    @Override
    public void OTAProgressUpdate(double percentage) {
        if (updateProgress == -1) {
            LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_BEGIN, "Daily Attempt Number", Integer.toString(SharedPreferencesUtil.getDailyCount(this, LoggingManager.LOGEVENT.OTA_UPDATE_BEGIN.toString())));
            otaTimeoutHandler.postDelayed(mOtaTimeoutCheck, OTA_CHECK_TIMEOUT_MS);
        }
        updateProgress = (int) percentage;
        UpdateManager.getInstance().onUpdateProgress(percentage);
        lastOtaStatusUpdate = System.currentTimeMillis();
        Message message = Message.obtain();
        message.what = 1050;
        message.arg1 = 1051;
        Bundle bundle = new Bundle();
        bundle.putDouble(String.valueOf(message.arg1), percentage);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Marks the OTA file done, stops the watchdog, resets updateProgress to -1 and tells clients
     * (1050/1052).
     */
    @Override
    public void OTACompleted() {
        FileManager fileManager = FileManager.getInstance(this);
        if (fileManager != null) {
            fileManager.setOTAFileFinished();
        }
        UpdateManager.getInstance().onOtaCompleted();
        otaTimeoutHandler.removeCallbacks(mOtaTimeoutCheck);
        lastOtaStatusUpdate = System.currentTimeMillis();
        LoggingManager.logEvent(LoggingManager.LOGEVENT.OTA_UPDATE_SUCCESS, "Daily Attempt Number", Integer.toString(SharedPreferencesUtil.getDailyCount(this, LoggingManager.LOGEVENT.OTA_UPDATE_SUCCESS.toString())));
        updateProgress = -1;
        Message message = Message.obtain();
        message.what = 1050;
        message.arg1 = 1052;
        sendMessage(message);
        // restore user's language setting
        peripheralManager.updateUser(user.toSDKUser());
    }

    /**
     * The device's auth string must split on ':' into four parts. Example: a:b:c:d gives id a,
     * auth version b and token c:d. The server's answer either finishes registration with the
     * returned token or fails auth with a specific error.
     */
    @Override
    public void authDeviceWithServer(String authInfo) {
        // The failure stage moves to sending auth info before the string is checked.
        notifyAuthTokenReady();

        Log.i(TAG, "Auth info string received");

        String[] authPieces = authInfo.split(":");
        if (authPieces.length == 4) {
            String id;
            String authVersion;
            String encToken;
            id = authPieces[0];
            authVersion = authPieces[1];
            encToken = authPieces[2] + ":" + authPieces[3];

            Log.i(TAG, "Id: " + id + " authVersion " + authVersion);

            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {
                        case HttpURLConnection.HTTP_OK: //done
                            String resultString = ServerConstants.getResponseStringFromBundle(resultData);
                            try {
                                JSONObject json = new JSONObject(resultString);
                                String status = json.getString("status");
                                String encryptedToken = json.getString("encryptedToken");
                                Log.i(TAG, "Got status " + status);
                                Log.i(TAG, "Got encryptedToken");
                                // Only a status of "valid", in any letter case, finishes
                                // registration.
                                if (status.equalsIgnoreCase("valid")) {
                                    notifyAuthTokenRecieved();
                                    peripheralManager.finishRegistration(encryptedToken);
                                } else if (status.equalsIgnoreCase("ALREADY_HAS_ACTIVE_PEBBLE")) {
                                    sendErrorMessageToActivity(R.string.error, getResources().getString(R.string.error_has_active_device), true);
                                    notifyAuthFailed(PairingErrors.Error.USER_ALREADY_HAS_PEBBLE);
                                } else {
                                    Log.e(TAG, "Authorization failed for unknown reason, status " + status);
                                    Log.e(TAG, "Is this a 0. build? ");
                                    notifyAuthFailed(PairingErrors.Error.TOKEN_FAIL);

                                }

                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                                Crashlytics.getInstance().core.logException(e);
                            }
                            break;
                        default:
                            Log.e(TAG, "Auth failed with status code " + resultCode);
                            notifyAuthFailed(PairingErrors.Error.NETWORK_ERROR);
                    }
                }
            };
            APIAccessUtil.authDeviceWithServer(this, user, id, authVersion, encToken, resultReceiver);
        } else {
            Log.e(TAG, "Auth info from device invalid length " + authPieces.length + ", auth failed");
            notifyAuthFailed();
        }

    }

    /**
     * Advances the failure stage and tells clients with code 2225.
     */
    private void notifyAuthTokenReady() {
        authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_SEND_AUTH_INFO;
        Message message = Message.obtain();
        message.what = 2225;
        sendMessage(message);
    }

    /**
     * Advances the failure stage to token-received and tells clients with code 2226.
     */
    private void notifyAuthTokenRecieved() {
        authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_RECEIVED_TOKEN;
        Message message = Message.obtain();
        message.what = 2226;
        sendMessage(message);
    }

    /**
     * A failure without a specific error sends 2227 with no bundle.
     */
    private void notifyAuthFailed() {
        notifyAuthFailed(null);
    }

    /**
     * Code 2235 tells clients pairing finished after the server accepted the device.
     */
    private void notifyAuthComplete() {
        Message message = Message.obtain();
        message.what = 2235;
        sendMessage(message);
    }


    /**
     * Logs the current failure stage with the device params, ends registration, disconnects, and
     * sends 2227 with the error's ordinal under "integer" when one is given.
     */
    private void notifyAuthFailed(PairingErrors.Error error) {
        Log.e(TAG, "Failing auth...");
        LoggingManager.logEvent(authFailStage, params);
        setRegistering(false);
        peripheralManager.disconnect();
        Message message = Message.obtain();
        message.what = 2227;
        if (error != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("integer", error.ordinal());
            message.setData(bundle);
        }
        sendMessage(message);
    }

    /**
     * The auth failure stage is logged only if a registration was running. Clients get 1111 with
     * the stage ordinal.
     */
    private void notifyConnectionFailed(ConnectionStage stage) {
        if (registering) {
            LoggingManager.logEvent(authFailStage, params);
        }
        setRegistering(false);
        Bundle bundle = new Bundle();
        bundle.putInt("integer", stage.ordinal());
        Message message = Message.obtain();
        message.what = 1111;
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Acts only on a real change: it resets the failure stage to the connection stage, switches
     * SDK log writing to match, and logs AUTH_BEGIN when registration starts. The field is
     * assigned in every case.
     */
    private void setRegistering(boolean reg) {
        Log.i(TAG, "Setting registering from " + registering + " to " + reg);
        if (registering != reg) {
            authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_CONNECTION;

            peripheralManager.setLogWrite(reg);
            if (reg) {
                LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTH_BEGIN, "Daily Attempt Number", Integer.toString(SharedPreferencesUtil.getDailyCount(this, LoggingManager.LOGEVENT.AUTH_BEGIN.toString())));
            }
        }
        registering = reg;
    }

    /**
     * Handles SDK state numbers: 4 and 5 start registration, 3 marks connected and either
     * completes registration or checks battery, 1 marks disconnected, and 6 fails auth and
     * disconnects. Clients always get 2222 with the raw state, followed by a fresh device status.
     */
    @Override
    public void deviceStateUpdated(int newState) {
        switch (newState) {
            case 4:
                setRegistering(true);

                break;
            case 5:
                // State 5 also moves the failure stage to begin-registration.
                setRegistering(true);
                if (registering) {
                    authFailStage = LoggingManager.LOGEVENT.AUTH_FAIL_BEGIN_REGISTRATION;
                }
                break;
            case 3:
                connected = true;
                // A connection during registration adopts the last connected peripheral as the
                // user's device, then verifies it with the server, which completes or fails the
                // pairing.
                if (registering) {
                    setRegistering(false);
                    LoggingManager.logEvent(LoggingManager.LOGEVENT.AUTH_SUCCESSFUL, "Daily Attempt Number", Integer.toString(SharedPreferencesUtil.getDailyCount(this, LoggingManager.LOGEVENT.AUTH_SUCCESSFUL.toString())));
                    pairedPeripheral = peripheralManager.getLastConnectedPeripheral();
                    user.setPebbleId(pairedPeripheral.getName());
                    user.setPeripheralAddress(pairedPeripheral.getAddress());
                    verifyDeviceId(pairedPeripheral.getName());
                    getSnidFromParse();
                    refreshUrls();
                } else {
                    // A normal reconnection asks for the battery level and reports the powered
                    // flag to clients a second later as 2234.
                    peripheralManager.checkBattery();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Message message = Message.obtain();
                            message.what = 2234;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("boolean", peripheralManager.isPowered());
                            message.setData(bundle);
                            sendMessage(message);
                        }
                    }, 1000);
                }
                break;
            case 1:
                connected = false;
                break;
            case 6:
                if (registering) {
                    Log.e(TAG, "State AUTH_ERROR received, notifying UI");
                    notifyAuthFailed();
                } else {
                    Log.e(TAG, "State AUTH_ERROR received outside of registration, should not happen");
                }
                peripheralManager.disconnect();
                break;
            default:
                break;
        }
        Message message = Message.obtain();
        message.what = 2222;
        message.arg1 = newState;
        sendMessage(message);
        Log.d(TAG, "deviceStateUpdated:" + newState);
        sendDeviceStatus();
    }

    /**
     * On 200 the user is saved, a registration email is requested and clients get auth complete.
     * An errorCode of "3002" fails with the already-has-device error and unpairs locally; any
     * other error fails auth without detail.
     */
    private void verifyDeviceId(String deviceId) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                String resultString = BaseRESTService.getResponseStringFromBundle(resultData);
                try {
                    switch (resultCode) {
                        case HttpURLConnection.HTTP_OK:
                            saveAndPersistUser();
                            sendRegistrationEmailRequest();
                            notifyAuthComplete();
                            break;
                        default:
                            JSONObject jsonObject = new JSONObject(resultString);
                            String errorCode = jsonObject.optString("errorCode", "0");
                            // Only in this case is the pairing undone on both the device and the
                            // user record.
                            if ("3002".equals(errorCode)) {
                                notifyAuthFailed(PairingErrors.Error.USER_ALREADY_HAS_PEBBLE);
                                pairedPeripheral = null;
                                peripheralManager.removeUser(true);
                                user.setPebbleId(null);
                                user.setPeripheralAddress(null);
                            } else {
                                notifyAuthFailed();
                            }
                            Log.e(TAG, "response code: " + resultCode);
                            Log.e(TAG, "response string: " + resultString);
                            Log.e(TAG, "failed to submit changes to server: " + jsonObject.optString("message", "unknown"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "problem parsing return info: " + resultString, e);
                }
            }
        };

        APIAccessUtil.verifyDeviceId(this, user, resultReceiver, deviceId);
    }

    /**
     * Clients get 2223 with "bundle_deregister_success". Only a success clears the local pairing
     * and refreshes URLs.
     */
    private void sendDeregisterDevice() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                Message callback = Message.obtain();
                callback.what = 2223;
                Bundle bundle = new Bundle();
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        finishDeregisterDevice();
                        bundle.putBoolean("bundle_deregister_success", true);
                        refreshUrls();
                        break;
                    default:
                        Log.d(TAG, "error deregistering device, code:" + resultCode + " responseBody:" + BriratecRESTService.getResponseStringFromBundle(resultData));
                        bundle.putBoolean("bundle_deregister_success", false);
                }
                callback.setData(bundle);
                sendMessage(callback);
            }
        };
        APIAccessUtil.postDeregisterDevice(this, user, resultReceiver);
    }

    /**
     * Clears the linked-app flag and the pairing on the user, then saves the user and sends it to
     * clients.
     */
    private void finishDeregisterDevice() {
        AppLinkUtil.setLinkedToWalgreens(false);
        pairedPeripheral = null;
        user.setPebbleId(null);
        user.setPeripheralAddress(null);
        saveAndPersistUser();
    }

    /**
     * compareAndSet(true, found) keeps checkingUpdate set when an update was found and clears it
     * when none was, so a negative result ends the check. Clients get code 1050/1053.
     */
    private void sendFirmwareUpdateFound(boolean found, int nameId) {
        UpdateManager.getInstance().setHasUpdate(found);
        checkingUpdate.compareAndSet(true, found);
        Log.d(TAG, "Sending has update = " + found + " to activity");
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putBoolean("bundle_has_update", found);
        bundle.putInt("nameId", nameId);
        message.what = 1050;
        message.arg1 = 1053;
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * The install prompt (1050/1050) carries the file name that request 1049 later sends back,
     * plus the device name id and the connected flag.
     */
    private void sendFirmwareUpdateReadyNotification(String fileName, int nameId) {
        Log.d(TAG, "Sending firmware update notification to activity");
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_filename", fileName);
        bundle.putInt("nameId", nameId);
        bundle.putBoolean("connected", connected);
        message.what = 1050;
        message.arg1 = 1050;
        message.setData(bundle);
        sendMessage(message);
    }

    @Override
    public void infoAvailable() {
        Log.d(TAG, "info available");
    }

    /**
     * For a paired user, sends vendor, manufacturer and firmware as 2224, marks connected and
     * refreshes status. The info is then saved locally, the battery is evaluated, and a firmware
     * check runs 1,200 ms later.
     */
    @Override
    public void deviceInfoUpdated(final DeviceInfo info) {
        if (user != null && user.hasPebbleId()) {
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.what = 2224;
            bundle.putInt("vendorId", peripheralManager.getVendorID().ordinal());
            bundle.putInt("manufacturerId", peripheralManager.getManufacturerID().ordinal());
            bundle.putString("string", info.getMcuSW());
            Log.d("vendor", "got device info:" + bundle.toString());
            message.setData(bundle);
            sendMessage(message);
            connected = true;
            sendDeviceStatus();

            // Posts the info only when six hours or more have passed since the last successful
            // post.
            if (System.currentTimeMillis() - SharedPreferencesUtil.getLastDeviceInfoUpdatedTime(mPrefs) >= DEVICE_INFO_SEND_INTERVAL_MS) {
                JSONObject deviceInfoJSON;
                try {
                    deviceInfoJSON = DeviceInfoUtil.buildDeviceInfoJSON(info, user.getPebbleId(), peripheralManager.getManufacturerID().getId(), peripheralManager.getVendorID().getId());
                    if (deviceInfoJSON != null) {
                        sendDeviceInfoToServer(deviceInfoJSON);
                    } else {
                        // When the JSON cannot be built, the raw info is attached to the
                        // Crashlytics report as Gson JSON.
                        Gson gson = new Gson();
                        String json = gson.toJson(info);
                        Crashlytics.getInstance().core.setString("device info", json);
                        Crashlytics.getInstance().core.logException(new BriratecUnexpectedCodePathException("Could not post device info to server: malformed device info"));
                    }
                } catch (JSONException e) {
                    Crashlytics.getInstance().core.logException(e);
                }
            }
        }

        // Saved even for an unpaired user, so later status requests have a fallback.
        SharedPreferencesUtil.saveDeviceInfo(this, info);

        if (info != null) {
            evaluateBatteryPercent(info.getBatteryPercent());
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkFirmwareFile(info);
            }
        }, 1200);
    }


    /**
     * Leaving sleep tracking also delivers any weather alert held back while the device was in
     * sleep tracking.
     */
    @Override
    public void deviceSleepModeChanged(PeripheralManager.SleepTrackingState state) {
        switch (state) {
            case BRIRATEC_SLEEP_TRACKING_ON:
                sendCurrentSleepMode(true);
                break;
            case BRIRATEC_SLEEP_TRACKING_OFF:
                sendCurrentSleepMode(false);
                if (mPrefs.getBoolean("weather_alert_add_notification_on_wake", false)) {
                    sendWeatherNotification(mPrefs.getString("weather_alert_text", null));
                }
                break;
        }
    }

    /**
     * Code 1062 carries the sleep tracking flag.
     */
    private void sendCurrentSleepMode(boolean isSleepTracking) {
        Message message = Message.obtain();
        message.what = 1062;
        Bundle bundle = new Bundle();
        bundle.putBoolean("boolean", isSleepTracking);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * OffloadUtil sees each status first, so a waiting firmware update can go ahead; clients get
     * it as 2045.
     */
    @Override
    public void operationStatusChanged(BriratecOperationStatus status) {
        OffloadUtil.opStateChange(status);
        Message message = Message.obtain();
        message.what = 2045;
        Bundle bundle = new Bundle();
        bundle.putSerializable("operation_status_bundle_code", status);
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Unknown manufacturer and unknown vendor get their own strings and anything else a generic
     * one; users see these errors, not only in debug mode.
     */
    @Override
    public void reportError(PeripheralManager.BriratecErrorDescription description) {
        int id;
        switch (description) {
            case UNKNOWN_MANUFACTURER:
                id = R.string.unknown_maufacturer_error;
                break;
            case UNKNOWN_VENDOR:
                id = R.string.unknown_vendor_error;
                break;
            default:
                id = R.string.unknown_peripheral_manager_error;
        }

        sendErrorMessageToActivity(R.string.error, getString(id), false);

    }

    /**
     * Sleep logs are handed to SleepSubmitter together with the manager.
     */
    @Override
    public void updateDeviceSleepLogs(BriratecSleepActivityLog[] briratecSleepActivityLogs) {
        SleepSubmitter.postSleep(this, user, briratecSleepActivityLogs, peripheralManager);
    }

    /**
     * Activity totals are handed to ActivitySubmitter with the manager and preferences.
     */
    @Override
    public void updateActivityTotals(BriratecActivityTotal[] array) {
        ActivitySubmitter.postActivityTotals(this, user, array, peripheralManager, mPrefs);

    }

    /**
     * Activity minutes are handed to MinutesSubmitter with the manager and preferences.
     */
    @Override
    public void updateActivityMinutes(BriratecActivityMinutes[] array) {
        MinutesSubmitter.postMinutes(this, user, array, peripheralManager, mPrefs);

    }

    /**
     * Deletes every received record on the device, keyed by its UTC time; the data itself is not
     * stored here.
     */
    @Override
    public void updateCumulativeData(BriratecCumulativeActivityData[] briratecCumulativeActivityData) {
        BriratecDateTime[] finishedFiles = new BriratecDateTime[briratecCumulativeActivityData.length];
        for (int i = 0; i < briratecCumulativeActivityData.length; i++) {
            BriratecCumulativeActivityData currentFile = briratecCumulativeActivityData[i];
            finishedFiles[i] = currentFile.getUtc();
        }
        peripheralManager.deleteCumulativeActivityDataList(finishedFiles);
    }

    /**
     * Same for cumulative days, keyed by date.
     */
    @Override
    public void updateCumulativeDays(BriratecCumulativeActivityDay[] briratecCumulativeActivityDays) {
        BriratecDate[] finishedFiles = new BriratecDate[briratecCumulativeActivityDays.length];
        for (int i = 0; i < briratecCumulativeActivityDays.length; i++) {
            BriratecCumulativeActivityDay currentFile = briratecCumulativeActivityDays[i];
            finishedFiles[i] = currentFile.getDate();
        }
        peripheralManager.deleteCumulativeActivityDays(finishedFiles);
    }

    /**
     * Takes a partial wake lock that releases itself after 3,000 ms, keeping the CPU up while a
     * notification is relayed. Each lock gets a numbered tag.
     */
    private void activateNotificationWakelock() {
        PowerManager pm = ((PowerManager) getSystemService(POWER_SERVICE));
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "notification wakeLock #" + wakeLockId++);
        wl.acquire(3000);
        Log.i(TAG, "aquired notification wakelock #" + wakeLockId);
    }


    @Override
    public void testUpdateProgress(int currentFile, int totalFiles, int totalTestsFinished, int totalTests, int percentComplete) {
    }

    @Override
    public void testUpdateStatus(String status) {
    }

    @Override
    public void testUpdatePass(int passes) {
    }

    @Override
    public void testUpdateFail(int fails) {
    }

    @Override
    public void testUpdateDuration(double duration) {
    }

    @Override
    public void testUpdateElapsed(double elapsed) {
    }

    @Override
    public void testEnded() {
    }

    /**
     * The answer is not stored; the device's copy is deleted.
     */
    @Override
    public void receivedSurveyAnswer(int surveyId, int optionIndex, String timeAnswered) {
        peripheralManager.deleteSurveyAnswer(surveyId);
    }

    /**
     * The device's music intent is broadcast only when music control is enabled. A "play" command
     * then checks after 500 ms whether music started, and any other command cancels that check.
     */
    @Override
    public void receivedMusicCommand(Intent musicIntent) {
        Log.i(TAG, "received music command, music is " + (EnabledFeaturesUtil.Feature.MUSIC_CONTROL.isEnabled() ? "enabled" : "disabled"));
        if (EnabledFeaturesUtil.Feature.MUSIC_CONTROL.isEnabled()) {
            sendBroadcast(musicIntent);
        }

        if (musicIntent.getStringExtra("command").equalsIgnoreCase("play")) {
            mHandler.postDelayed(checkMusicPlaying, 500);
        } else {
            mHandler.removeCallbacks(checkMusicPlaying);
        }
    }


    /**
     * Returns the contact's display name for a number, or else the formatted number. A null or
     * empty number comes back unchanged.
     */
    public String getContact(String number) {
        String name = number;

        if (name != null && name.length() > 0) {
            Uri phoneUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] PROJECTION = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };
            Cursor contactLookup =
                    getContentResolver().query(phoneUri, PROJECTION, null, null, null);
            if (contactLookup != null) {
                if (contactLookup.moveToFirst()) {
                    Log.d(TAG, "Contact name found");
                    name = contactLookup.getString(contactLookup
                            .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                } else {
                    name = PhoneNumberUtils.formatNumber(number);
                }
                contactLookup.close();
            } else {
                Log.d(TAG, "No contact found for phone number");
                name = PhoneNumberUtils.formatNumber(number);
                Log.v(TAG, "formatted number is " + name);
            }
        } else {
            Log.w(TAG, "Received invalid phone number");
        }

        return name;
    }

    /**
     * Reads the platform audio state; audioManager is set in onCreate.
     */
    @Override
    public boolean isMusicPlaying() {
        return audioManager.isMusicActive();
    }

    /**
     * Passes a playback change on to the device.
     */
    public void musicPlayingStateChanged(boolean playing) {
        Log.d(TAG, "Musicplayingstatechanged to " + playing);
        peripheralManager.musicPlayingStateChanged(playing);
    }

    /**
     * Above API 18 with a known address, connects straight to a Peripheral built from the
     * advertising name and the stored address. Otherwise it scans, and foundDeviceCallback matches
     * by name. With Bluetooth off, clients get an error and a timed-out scan stop.
     */
    public void connectToRegisteredDevice() {
        if (BluetoothUtil.isBluetoothOn()) {
            Log.i(TAG, "BTSTATE Attempting to connect to registered device " + (user != null ? user.getPebbleId() : null) + ".");
            if (user != null && user.hasPebbleId() && peripheralManager != null) {
                if (Build.VERSION.SDK_INT > 18 && user.hasPeripheralAddress()) {
                    Log.i(TAG, "BTSTATE Know peripheralAddress, connecting directly to registered peripheral.");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String advertisingName = peripheralManager.getAdvertisingName(user.getPebbleId());
                            Log.i(TAG, "Advertising address is during connect" + advertisingName);
                            Peripheral peripheralSurrogate = new Peripheral(advertisingName, user.getPeripheralAddress(), 0);
                            peripheralManager.connect(peripheralSurrogate, true, getCurrentBriratecActivityData());
                            pairedPeripheral = peripheralSurrogate;
                        }
                    });
                } else {
                    Log.i(TAG, "BTSTATE Address unknown, scanning for device...");
                    scanFoundTarget = false;
                    peripheralManager.scan();
                }
            }
        } else {
            alertBluetoothOff();
        }
    }

    /**
     * Sends the Bluetooth-off error with code 0 and reports the scan as stopped by timeout, which
     * fails the connection during registration.
     */
    private void alertBluetoothOff() {
        sendErrorMessageToActivity(0, getString(R.string.error_bluetooth_off_two), false);
        onStopScan(true);
    }

    /**
     * Marks disconnected, refreshes the OTA timer, tells clients 2229 plus status, and fails any
     * alarm sync in progress.
     */
    @Override
    public void onDisconnected() {
        Log.i(TAG, "BTSTATE disconnected");
        connected = false;
        UpdateManager.getInstance().onDisconnected();
        lastOtaStatusUpdate = System.currentTimeMillis();
        Message message = Message.obtain();
        message.what = 2229;
        sendMessage(message);
        sendDeviceStatus();
        if (AlarmUtil.deviceSyncInProgress) {
            sendAlarmsSyncResult(false, R.string.alarm_disconnected);
        }
    }

    /**
     * Code 1110 is sent with no details.
     */
    @Override
    public void onCharacteristicDiscoveryFailure(int errorCode) {
        Log.d(TAG, "onCharacteristicDiscoveryFailure received with status:" + errorCode);
        Message message = Message.obtain();
        message.what = 1110;
        sendMessage(message);

    }

    /**
     * Stops scanning, then asks the server whether this serial is allowed. Only a 200 with allowed
     * connects and announces features; anything else fails auth and shows the not-recognized
     * error.
     */
    private void ensureDeviceAllowedAndConnect(final Peripheral p) {
        peripheralManager.stopScan();
        EnabledFeaturesUtil.getFeatureSetForSerial(BackgroundService.this, user, p.getName(), null, new EnabledFeaturesUtil.ServiceResultListener() {
            @Override
            public void onServiceResultReceived(int resultCode, boolean allowed) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        if (allowed) {
                            peripheralManager.connect(p, true, getCurrentBriratecActivityData());
                            notifyUpdateFeatureCompleted();
                        } else {
                            notifyAuthFailed();
                            sendErrorMessageToActivity(R.string.DEVICE_NOT_RECOGNIZED_TITLE, getString(R.string.DEVICE_NOT_RECOGNIZED_REGISTRATION_TEXT), false);
                        }
                        break;
                    default:
                        notifyAuthFailed();
                        Log.e(TAG, "Received result code " + resultCode + " from feature set request");
                        sendErrorMessageToActivity(R.string.DEVICE_NOT_RECOGNIZED_TITLE, getString(R.string.DEVICE_NOT_RECOGNIZED_REGISTRATION_TEXT), false);
                        break;
                }
            }
        });
    }

    /**
     * A device found by a registration scan goes through the same server check.
     */
    @Override
    public void foundTargetDevice(final Peripheral p) {
        ensureDeviceAllowedAndConnect(p);
    }

    /**
     * For a paired user it marks connected, sends 2228, replays a pending alert message request,
     * fetches firmware-upgrade messages when the firmware version changed, and sends the custom
     * activity. Status is refreshed and a weather alert held for the connection is delivered in
     * every case.
     */
    @Override
    public void onConnected() {
        Log.i(TAG, "BTSTATE connected");
        scanFoundTarget = false;
        UpdateManager.getInstance().onConnected();
        lastOtaStatusUpdate = System.currentTimeMillis();
        if (user != null) {
            if (user.hasPebbleId()) {
                connected = true;
                Message message = Message.obtain();
                message.what = 2228;
                sendMessage(message);
                DeviceInfo connectedInfo = peripheralManager.getConnectedDeviceInfo();
                String fw = connectedInfo != null ? connectedInfo.getMcuSW() : null;
                if (requestMessagesOnConnect) {
                    requestMessagesOnConnect = false;
                    getAlertMessages(messageRequestType, true);
                    messageRequestType = -1;
                }
                if (fw != null && SharedPreferencesUtil.getJustUpgradedFirmware(mPrefs, fw)) {
                    getFirmwareUpgradeAlertMessages();
                }
                sendSonicStatus();
            } else {
                Log.e(TAG, "User connected to device but has no pebble ID!");
                sendErrorMessageToActivity(R.string.error, "User null!", true);
            }
        } else {
            Log.w(TAG, "onConnectedReceived but user is null");
            sendErrorMessageToActivity(R.string.error, "User null!", true);
        }

        sendDeviceStatus();
        if (mPrefs.getBoolean("weather_alert_add_notification_on_connect", false)) {
            Log.i(TAG, "device connected, weather alert ready");
            sendWeatherNotification(mPrefs.getString("weather_alert_text", null));
        }
    }

    /**
     * Code 2233 tells clients a search is running.
     */
    @Override
    public void onSearching() {
        Log.i(TAG, "Sending search message to activity");
        Message message = Message.obtain();
        message.what = 2233;
        sendMessage(message);
    }

    /**
     * Code 2230 tells clients a connection is being made.
     */
    @Override
    public void onConnecting() {
        Log.i(TAG, "BTSTATE connecting");
        UpdateManager.getInstance().onConnecting();
        Message message = Message.obtain();
        message.what = 2230;
        sendMessage(message);
    }

    /**
     * A timeout during registration fails the connection at the scanning stage. Clients get 2231
     * with arg1 1 for a timeout and 0 otherwise.
     */
    @Override
    public void onStopScan(boolean timedOut) {
        if (registering && timedOut) {
            onConnectionFailed("Timeout during registration scan.", ConnectionStage.SCANNING);
        }
        Log.d(TAG, "BTSTATE scan stopped");
        Message message = Message.obtain();
        message.what = 2231;
        message.arg1 = timedOut ? 1 : 0;
        sendMessage(message);
    }

    @Override
    public void scanTimeLeft(int i) {

    }


    /**
     * Maps each SDK error code to a string resource sent as the error code. The SDK's description
     * is the text, shown only in debug mode.
     */
    @Override
    public void sdkError(PeripheralManager.BriratecErrorCode error, String description) {
        int errorCode;

        switch (error) {
            case BRIRATEC_OK:
                errorCode = R.string.sdk_error_ok;
                break;
            case BRIRATEC_ERROR_BUSY:
                errorCode = R.string.sdk_error_busy;
                break;
            case BRIRATEC_ERROR_NOT_EMPTY:
                errorCode = R.string.sdk_error_not_empty;
                break;
            case BRIRATEC_ERROR_UNSUPPORTED:
                errorCode = R.string.sdk_error_unsupported;
                break;
            case BRIRATEC_ERROR_UNAUTHORIZED:
                errorCode = R.string.sdk_error_unauthorized;
                break;
            case BRIRATEC_ERROR_LOW_POWER:
                errorCode = R.string.sdk_error_low_power;
                break;
            default:
                errorCode = R.string.sdk_error_error;
                break;
        }

        sendErrorMessageToActivity(errorCode, description, true);

    }

    /**
     * Resets the scan and OTA state and tells clients; notifyConnectionFailed already ends any
     * registration. Returns false when there is no user or the user is paired, and true only for a
     * logged-in user without a device.
     */
    @Override
    public boolean onConnectionFailed(String errorMessage, ConnectionStage errorStage) {
        Log.d(TAG, "Background service is failing connection from " + errorMessage + " at stage " + errorStage);
        scanFoundTarget = false;
        UpdateManager.getInstance().onConnectionFailed(errorMessage);
        updateProgress = -1;
        notifyConnectionFailed(errorStage);
        if (user == null || user.hasPebbleId()) {
            setRegistering(false);
            return false;
        }
        return true;
    }

    private void getSnidFromParse() {
    }

    /**
     * The result is only logged.
     */
    private void sendRegistrationEmailRequest() {
         ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        Log.i(TAG, "email request successful");
                        break;
                    default:
                        String response = BriratecRESTService.getResponseStringFromBundle(resultData);
                        Log.e(TAG, String.format("%d error in email request: %s", resultCode, response));
                        break;
                }
            }
        };
        APIAccessUtil.sendRegistrationEmailRequest(this, user, resultReceiver);
    }

    /**
     * Sends a general notification with the given message and title under a fresh id.
     */
    public void postGeneralNotification(String message, String title) {
        Log.i(TAG, "sending general notification to phone");
        Log.i("notifications", "message: " + message + " title: " + title);
        peripheralManager.addNotification(getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, message, title);
    }

    /**
     * Fills the general notification table from the server's response; a failure passes null to
     * the same call.
     */
    private void getGeneralNotificationSettingsRequest() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        String response = BriratecRESTService.getResponseStringFromBundle(resultData);
                        Log.i(TAG, "got general notification settings");
                        Log.i(TAG, "general: " + response);
                        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(BackgroundService.this, response);
                        break;
                    default:
                        Log.e(TAG, "error fetching general notification settings");
                        GeneralNotificationSettingsUtil.populateGeneralNotificationTable(BackgroundService.this, null);
                }
            }
        };
        APIAccessUtil.getGeneralNotificationSettingsRequest(this, user, resultReceiver);
    }

    /**
     * Posts the enabled-app list; the result is only logged.
     */
    private void postGeneralNotificationSettingsRequest(String enabledAppsListJSON) {
        Log.i(TAG, enabledAppsListJSON);
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        String response = BriratecRESTService.getResponseStringFromBundle(resultData);
                        Log.i(TAG, "posted general notification settings");
                        Log.i(TAG, response);
                        break;
                    default:
                        Log.e(TAG, "error posting general notification settings");
                }
            }
        };
        APIAccessUtil.postGeneralNotificationSettingsRequest(this, user, resultReceiver, enabledAppsListJSON);
    }

    /**
     * Saves device notification settings from the server into preferences on 200.
     */
    private void getNotificationSettingsRequest() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        String response = BriratecRESTService.getResponseStringFromBundle(resultData);
                        Log.i(TAG, "got notification settings");
                        Log.i(TAG, "device: " + response);
                        SharedPreferencesUtil.saveNotificationSettingsFromJSON(BackgroundService.this, response);
                        break;
                    default:
                        Log.e(TAG, "error getting notification settings");
                }
            }
        };
        APIAccessUtil.getNotificationSettingsRequest(this, user, resultReceiver);
    }

    /**
     * Posts the stored notification settings; the result is only logged.
     */
    private void postNotificationSettingsRequest() {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        Log.i(TAG, "posted notification settings");
                        Log.i(TAG, BriratecRESTService.getResponseStringFromBundle(resultData));
                        break;
                    default:
                        Log.e(TAG, "error posting notification settings");
                }
            }
        };

        APIAccessUtil.postNotificationSettingsRequest(this, user, resultReceiver);
    }

    /**
     * Formats the connected device and sends code 56 with the SDK result name in msg.obj, or a
     * text message when not connected.
     */
    private void formatAttachedDevice() {
        Message msg = Message.obtain();
        msg.what = 56;
        if (peripheralManager.isConnected()) {
            PeripheralManager.BriratecErrorCode status = peripheralManager.formatDevice();
            msg.obj = status.name();
        } else {
            msg.obj = "peripheral manager not connected";
        }
        sendMessage(msg);
    }

    private void flushMessageLogs() {
        if (peripheralManager != null) {
            peripheralManager.flushMessageLog();
        }
    }

    /**
     * Passes the failure code on to UpdateManager.
     */
    @Override
    public void OTAUpdateFailed(PeripheralManager.BriratecErrorCode errorCode) {
        UpdateManager.getInstance().onStartUpdateResult(errorCode);
    }

    /**
     * Only the SENT state is reported to the server, with the id as a string.
     */
    @Override
    public void notificationStateChanged(final int id, PeripheralManager.NotificationState state) {
        switch (state) {
            case BRIRATEC_NOTIFICATION_STATE_SENT:
                NotificationStatusSubmitter.markMessageSent(this, new String[] {String.valueOf(id)}, user);
                break;
            default:
                break;
        }
    }

    /**
     * Surveys are reported the same way as notifications.
     */
    @Override
    public void surveyStateChanged(int id, PeripheralManager.NotificationState state) {
        switch (state) {
            case BRIRATEC_NOTIFICATION_STATE_SENT:
                NotificationStatusSubmitter.markMessageSent(this, new String[] {String.valueOf(id)}, user);
                break;
            default:
                break;
        }
    }

    /**
     * Static counter that gives each request body file a new suffix.
     */
    private static int RESTFilenameNumber = 0;

    /**
     * Writes the body to an internal file named RESTFile0, RESTFile1 and so on, deleting any
     * leftover of the same name first, and returns a POST intent that names the file instead of
     * carrying the body.
     */
    private Intent makeIntentFromJSONObject(JSONObject jsonObj, ResultReceiver resultReceiver) {
        int number;
        number = RESTFilenameNumber++;
        String filename = RESTFilename + number;
        InternalStorageUtil.deleteFile(this, filename);
        InternalStorageUtil.storeStringToFile(this, filename, jsonObj.toString());

        Intent intent = PublicRESTService.buildPostIntent(this, PublicRESTService.class, user, null, null, resultReceiver);
        intent.putExtra("filename", filename);

        return intent;
    }

    /**
     * Common header for file uploads: user, device, app version and app id, plus firmware, vendor
     * and manufacturer, each "unknown" when not available.
     */
    private JSONObject startGAEJSONObject() throws JSONException {
        String versionName = "unknown";

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.getInstance().core.logException(e);
        }

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("user_id", user.getBriratecUserId());
        jsonObj.put("device_id", user.getPebbleId());
        jsonObj.put("app_version", versionName);
        jsonObj.put("app_id", getPackageName());

        if (peripheralManager.getConnectedDeviceInfo() != null) {
            jsonObj.put("firmware_version", peripheralManager.getConnectedDeviceInfo().getMcuSW());
        } else {
            jsonObj.put("firmware_version", "unknown");
        }
        if (peripheralManager.getVendorID() != null) {
            jsonObj.put("vendor_id", peripheralManager.getVendorID().getVendorName());
        } else {
            jsonObj.put("vendor_id", "unknown");
        }
        if (peripheralManager.getManufacturerID() != null) {
            jsonObj.put("manufacturer_id", peripheralManager.getManufacturerID().getManufacturerName());
        } else {
            jsonObj.put("manufacturer_id", "unknown");
        }
        return jsonObj;
    }

    /**
     * Creates a REST intent that posts the given files in the generic Briratec file format
     *
     * @param files the files to post
     * @param resultReceiver receives the result of the post
     * @return the intent to start
     * @throws JSONException if the request body cannot be built
     */
    private Intent makeRawFileRESTIntent(BriratecFile[] files, ResultReceiver resultReceiver) throws JSONException {
        JSONObject jsonObj = startGAEJSONObject();

        JSONArray files_array = new JSONArray();
        for (BriratecFile file : files) {
            JSONObject obj = new JSONObject();
            obj.put("downloaded_CRC", file.getCrc());
            obj.put("expected_CRC", file.getExpectedCrc());
            obj.put("trial_number", file.getAttempt());
            obj.put("filename", file.getFilename());


            Log.d(TAG, "sending raw file : " + file.getFilename());
            // File bytes are sent as lowercase hex, two characters per byte.
            obj.put("file_contents", String.valueOf(Hex.encodeHex(file.getData())));
            // Pedometer state logs carry only a date and other files a date-time; both are
            // formatted with Locale.US.
            if (file instanceof BriratecPedometerStateLog) {
                BriratecDate date = ((BriratecPedometerStateLog) file).getDate();
                obj.put("timestamp", DateUtil.getDateAndTimeStringFromBriratecDate(date, Locale.US));
            } else {
                obj.put("timestamp", DateUtil.getDateAndTimeStringFromBriratecDateTime(file.getTimestamp(), Locale.US));
            }
            obj.put("timezone", file.getTimezone());
            files_array.put(obj);
        }
        jsonObj.put("files", files_array);

        return makeIntentFromJSONObject(jsonObj, resultReceiver);
    }


    /**
     * Posts files of one type. On 200 they are deleted from the device; otherwise needsSync is
     * set, so resyncChecker asks the device to resend within five minutes. A JSON error is
     * rethrown unchecked.
     */
    @Override
    public void didRetrieveBriratecFiles(final BriratecFile.FileType type, final BriratecFile[] files) {
        try {
            Log.d(TAG, "posting briratec files of type:" + type.toString());
            ResultReceiver resultReceiver = new ResultReceiver(mHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {
                        case HttpURLConnection.HTTP_OK:
                            Log.i(TAG, "sucessfully posted files of type " + String.valueOf(type));
                            peripheralManager.deleteBriratecFiles(type, files);
                            break;
                        default:
                            Log.e(TAG, "error posting " + String.valueOf(type) + " file with status code " + resultCode + " and body:" + resultData.getString("string"));
                            SharedPreferencesUtil.setNeedsSync(mPrefs);
                    }
                }
            };
            Intent intent = makeRawFileRESTIntent(files, resultReceiver);
            intent.putExtra("serviceUrl", RootUrl.getInstance().getUrlFromMap("post_generic_file"));
            startService(intent);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each log is posted as text, then all of them are deleted from the device at once, without
     * waiting for the posts.
     */
    @Override
    public void sendPedoStateLogsToAn(BriratecPedometerStateLog[] logs, long timestamp) {
        BriratecDate[] toDelete = new BriratecDate[logs.length];
        for (int i = 0; i < logs.length; i++) {
            ParseUtil.postParseFileImmediately(this, "PedoLogFiles", new String(logs[i].getData()));
            toDelete[i] = logs[i].getDate();
        }
        peripheralManager.deletePedometerStateLogs(toDelete, toDelete.length);
    }

    /**
     * Runs only while connected with a paired user. If the header cannot be built, messageLogsJSON
     * stays null and nothing is posted.
     */
    @Override
    public void sendMessageLogsToAn(MessageLog[] logs, long devicePhoneOffsetThisSync) {
        
        if (peripheralManager.isConnected() && user != null && user.hasPebbleId()) {
            Log.i(TAG, String.format("sending %d message logs to %s", logs.length, RootUrl.getInstance().getUrlFromMap("post_message_log")));
            // construct JSON
            JSONObject messageLogsJSON = null;
            try {
                messageLogsJSON = buildBriratecLogWrapper();
                JSONArray messagesArray = new JSONArray();
                for (MessageLog log : logs) {
                    JSONObject logJSON = buildBriratecLog(log.getCrc(), log.getExpectedCrc(), log.getFilename(), devicePhoneOffsetThisSync);
                    logJSON.put("file_contents", Hex.encodeHexString(new String(log.getData()).getBytes()));
                    messagesArray.put(logJSON);
                }
                if (messageLogsJSON != null) {
                    messageLogsJSON.put("files", messagesArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {

                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    String responseBody = BriratecRESTService.getResponseStringFromBundle(resultData);
                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        Log.i(TAG, responseBody);
                    } else {
                        Log.e(TAG, responseBody);
                    }
                }
            };
            if (messageLogsJSON != null) {
                APIAccessUtil.sendMessageLogsToAn(this, user, resultReceiver, messageLogsJSON);
            }
        }
    }

    /**
     * Allows one post at a time; the six-hour timer restarts only on success.
     */
    private void sendDeviceInfoToServer(JSONObject deviceInfoJSON) {
        if (!sendingDeviceInfo){
            sendingDeviceInfo = true;
            Log.i(TAG, String.format("Sending device info to GAE: %s", deviceInfoJSON.toString()));
            ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {

                @Override
                public void onReceiveValidResult(int resultCode, Bundle resultData) {
                    sendingDeviceInfo = false;
                    String responseBody = BriratecRESTService.getResponseStringFromBundle(resultData);
                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        Log.i(TAG, responseBody);
                        SharedPreferencesUtil.setLastDeviceInfoUpdatedTime(mPrefs);
                    } else {
                        Log.e(TAG, responseBody);
                    }
                }
            };
            APIAccessUtil.sendDeviceInfoToServer(this, user, resultReceiver, deviceInfoJSON);
        }
    }

    /**
     * Same header fields as startGAEJSONObject but with no fallbacks; returns null when the
     * version lookup fails.
     */
    private JSONObject buildBriratecLogWrapper() throws JSONException {
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.getInstance().core.logException(e);
            return null;
        }
        JSONObject root = new JSONObject();
        root.put("user_id", user.getBriratecUserId());
        root.put("device_id", user.getPebbleId());
        root.put("app_version", versionName);
        root.put("firmware_version", peripheralManager.getConnectedDeviceInfo().getMcuSW());
        root.put("vendor_id", peripheralManager.getVendorID().getVendorName());
        root.put("manufacturer_id", peripheralManager.getManufacturerID().getManufacturerName());
        root.put("app_id", getPackageName());
        return root;
    }

    /**
     * One log entry; the trial number is always 1.
     */
    private JSONObject buildBriratecLog(int crc, int expectedCRC, String filename, long devicePhoneOffsetThisSync) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("downloaded_CRC", crc);
        object.put("expected_CRC", expectedCRC);
        object.put("trial_number", 1);
        object.put("filename", filename);
        object.put("timestamp", DateUtil.getStringFromEpoch(devicePhoneOffsetThisSync));
        object.put("timezone", TimeZone.getDefault().getRawOffset() * 4);
        return object;
    }

    /**
     * On success, in the background, marks every alarm read for this sync as synced, stores the
     * epochs computed for the sent ones and cleans the table, then reports success on the main
     * thread. A failure is reported at once.
     */
    @Override
    public void didSaveAlarmsToPeripheral(boolean success, long[] alarmIdentifiersSet) {
        if (success) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (alarmsSyncing != null) {
                        for (int i = 0; i < alarmsSyncing.size(); i++) {
                            Alarm alarm = alarmsSyncing.get(i);
                            alarm.setSyncedToDevice(true);
                            AlarmTable.setAlarmSyncedToDevice(BackgroundService.this, alarm);
                        }
                    }
                    if (alarmsSent != null) {
                        for (int i = 0; i < alarmsSent.size(); i++) {
                            Alarm alarm = alarmsSent.get(i);
                            AlarmTable.setAlarmAndEpoch(BackgroundService.this, alarm);
                        }
                    }
                    AlarmTable.clean(BackgroundService.this);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    sendAlarmsSyncResult(true, 0);
                }
            };
            task.execute();
        } else {
            sendAlarmsSyncResult(false, R.string.alarm_sync_failed);
        }
    }

    /**
     * Reads alarms off the main thread, and only when the table needs a device sync; with nothing
     * to sync it reports success. Otherwise only switched-on alarms are sent, each at its next
     * occurrence, and a 30 s timeout is armed.
     */
    private void syncAlarmsToDevice() {
        AsyncTask<Void, Void, List<Alarm>> task = new AsyncTask<Void, Void, List<Alarm>>() {
            @Override
            protected List<Alarm> doInBackground(Void... params) {
                List<Alarm> alarms = null;
                if (AlarmTable.needsSyncToDevice(BackgroundService.this)) {
                    alarms = AlarmTable.getAllAlarms(BackgroundService.this);
                } else {
                    AlarmTable.clean(BackgroundService.this);
                }
                return alarms;
            }

            @Override
            protected void onPostExecute(List<Alarm> result) {
                if (result != null) {
                    alarmsSyncing = result;
                    alarmsSent = new ArrayList<Alarm>();
                    for (Alarm alarm : result) {
                        if (alarm.isOn()) {
                            alarmsSent.add(alarm);
                        }
                    }
                    BriratecAlarm[] userAlarms = new BriratecAlarm[alarmsSent.size()];
                    for (int i = 0; i < alarmsSent.size(); i++) {
                        Alarm alarm = alarmsSent.get(i);
                        java.util.Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                        calendar.set(Calendar.MINUTE, alarm.getMinute());
                        // Example: an alarm at 07:30 computed at 09:00 lies in the past, so it
                        // moves to tomorrow at 07:30.
                        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                            calendar.add(Calendar.DATE, 1);
                        }
                        BriratecDateTime dateTime = DateUtil.getBriratecDateTimeFromDate(calendar.getTime());
                        List<BriratecAlarm.DayOfWeek> daysList = DateUtil.getListDayOfWeekFromAlarm(alarm);
                        BriratecAlarm userAlarm = new BriratecAlarm(dateTime, daysList, alarm.getMessage());
                        userAlarms[i] = userAlarm;
                        // Repeating alarms store epoch 0; one-shot alarms store their time in
                        // epoch seconds.
                        if (daysList.size() > 0) {
                            alarm.setEpoch(0);
                        } else {
                            long epoch = TimeUnit.MILLISECONDS.toSeconds(DateUtil.getDateFromBriratecDateTime(dateTime).getTime());
                            alarm.setEpoch(epoch);
                        }
                    }
                    peripheralManager.setVibratingAlarms(userAlarms, AlarmUtil.getNumberOfSnoozeCycles(), AlarmUtil.getNumberOfVibrations(), AlarmUtil.getVibrationDurationInSeconds());
                    mHandler.postDelayed(alarmTimeoutRunnable, TimeUnit.SECONDS.toMillis(30));
                } else {
                    sendAlarmsSyncResult(true, 0);
                }
            }
        };
        task.execute();
    }

    /**
     * Single exit for every alarm sync: cancels the timeout, drops the sync lists, clears the
     * in-progress flag and sends 1500 with the result and error string id (0 on success).
     */
    private void sendAlarmsSyncResult(boolean success, int errorResId) {
        mHandler.removeCallbacks(alarmTimeoutRunnable);
        alarmsSyncing = null;
        alarmsSent = null;
        AlarmUtil.setDeviceSyncInProgress(false);
        Bundle bundle = new Bundle();
        bundle.putBoolean("boolean", success);
        bundle.putInt("integer", errorResId);
        Message message = Message.obtain();
        message.what = 1500;
        message.setData(bundle);
        sendMessage(message);
    }

    /**
     * Sets a daily repeating wake-up alarm at the next 05:00 for WeatherAlertAlarmReceiver.
     * FLAG_CANCEL_CURRENT with request code 1000 replaces any earlier one.
     */
    private void setUpWeatherResetTriggers() {
        try {
            Log.i(TAG, "setting up weather reset triggers");
            Intent intent = new Intent(this, WeatherAlertAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                    1000,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 5);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Example: at 06:12, today's 05:00 has passed, so the first trigger is tomorrow at
            // 05:00; at 04:30 it is today.
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

            // If alerts are on but none has been sent yet, the step baseline is reset now.
            if (SharedPreferencesUtil.getTouchSetting(mPrefs, "weather_alerts_on")
                    && !mPrefs.getBoolean("weather_alert_sent", false)) {
                resetWeatherAlerts();
            }
        } catch (SecurityException e) {
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Stores the current daily step count as the new weather baseline.
     */
    private void resetWeatherAlerts() {
        Log.i(TAG, "resetting weather alerts");
        Motion motionState = user.getMotionState();
        if (motionState == null) {
            motionState = new Motion();
            user.setMotionState(motionState);
        }
        ActivityData activityData = motionState.getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
        int currentSteps = activityData.getStepCount();
        SharedPreferencesUtil.resetWeatherAlertValues(mPrefs, currentSteps);
    }

    /**
     * Clears the stored weather alert values.
     */
    private void cancelWeatherAlerts() {
        SharedPreferencesUtil.cancelWeatherAlertValues(mPrefs);
    }

    /**
     * Type 0 asks for firmware-upgrade messages.
     */
    private void getFirmwareUpgradeAlertMessages() {
        getAlertMessagesIfPaired(0);
    }

    /**
     * Type 1 asks for app-upgrade messages.
     */
    private void getAppUpgradeAlertMessages() {
        getAlertMessagesIfPaired(1);
    }

    private void getGlobalAlertMessages() {
        // A paired user with known device info fetches type 2 now.
        if (user.hasPebbleId() && getMostRecentDeviceInfo() != null) {
            getAlertMessages(2, true);
        } else {
            // A paired user without device info waits for the device to connect;
            // an unpaired user fetches the messages right away.
            if (user.hasPebbleId()) {
                requestMessagesOnConnect = true;
                messageRequestType = 2;
            } else {
                getAlertMessages(2, false);
            }
        }
    }

    /**
     * Fetches now when device info is known; otherwise the request waits for the next connection.
     */
    private void getAlertMessagesIfPaired(final int type) {
        if (getMostRecentDeviceInfo() != null) {
            getAlertMessages(type, true);
        } else {
            requestMessagesOnConnect = true;
            messageRequestType = type;
        }
    }

    /**
     * Live info while connected, otherwise the last saved info, which may be null.
     */
    private DeviceInfo getMostRecentDeviceInfo() {
        return peripheralManager.isConnected() ?
                peripheralManager.getConnectedDeviceInfo()
                : SharedPreferencesUtil.getDeviceInfo(this);
    }

    /**
     * Builds the request URL from the type and device info and fetches it; a non-empty response is
     * saved and clients get 1600. Afterwards the type's marker is updated: firmware version for 0,
     * app version for 1, and for 2 either the 24-hour timestamp or a retry on the next connection.
     */
    private void getAlertMessages(final int type, final boolean paired) {
        AlertMessageRequestBuilder messageRequestBuilder = new AlertMessageRequestBuilder(type, this, getMostRecentDeviceInfo());
        String alertMessageRequestURL = messageRequestBuilder.build();
        Log.i(TAG, "Alert Message Request to: " + alertMessageRequestURL);
        // Set up receiver so response is part of this activity, then just start the rest intent.
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {

            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    String responseBody = BriratecRESTService.getResponseStringFromBundle(resultData);
                    // save the messages for later
                    if (!AlertMessageUtil.isEmpty(responseBody)) {
                        AlertMessageUtil.savePulledMessages(BackgroundService.this, responseBody, type);
                        // messages saved, tell the clients
                        Message message = Message.obtain();
                        message.what = 1600;
                        sendMessage(message);
                    } else {
                        Log.i(TAG, "no new messages");
                    }
                    // save shared prefs
                    switch (type) {
                        case 0:
                            // save the firmware version so we know it's been upgraded
                            Log.i(TAG, "fetched ota messages");
                            // Device info is read again at response time.
                            SharedPreferencesUtil.updateLastFirmwareVersion(mPrefs, getMostRecentDeviceInfo().getMcuSW());
                            break;
                        case 1:
                            // update version number
                            Log.i(TAG, "fetched app upgrade messages");
                            String currentAppVersion = "";
                            try {
                                currentAppVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            SharedPreferencesUtil.updateLastAppVersion(mPrefs, currentAppVersion);
                            break;
                        case 2:
                            Log.i(TAG, "fetched global messages");
                            if (paired) {
                                // if we are paired, allow this to happen again in 24 hours
                                SharedPreferencesUtil.setLastFetchedMessagesNow(mPrefs);
                            } else {
                                // if not, fetch again once the device connects
                                requestMessagesOnConnect = true;
                                messageRequestType = 2;
                            }
                            break;
                        default:
                            Log.e(TAG, "unknown alert message type");
                            break;
                    }
                } else {
                    Log.e(TAG, "error fetching messages: " + resultCode);
                }
            }
        };
        Intent intent = BriratecRESTService.buildGetIntent(this, BriratecRESTService.class, user, alertMessageRequestURL, resultReceiver);
        startService(intent);
    }

    /**
     * Asks for one coarse location fix when weather is enabled, and the fix leads to
     * requestForecast. With weather off, the request flag is cleared at once.
     */
    private void requestLocationForForecast() {
        if (EnabledFeaturesUtil.Feature.WEATHER.isEnabled()) {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            mHandler.post(new LocationThread());
        } else {
            requestingWeather = false;
        }
    }

    /**
     * Fills the weather URL template with the key and coordinates using Locale.US, so decimals
     * keep a dot. Any answer clears requestingWeather, and a 200 is built into alert text in the
     * user's units and sent on.
     */
    private void requestForecast(double lat, double lon) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(mHandler, this) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                requestingWeather = false;
                switch (resultCode) {

                    case HttpURLConnection.HTTP_OK:
                        try {
                            String responseBody = BriratecRESTService.getResponseStringFromBundle(resultData);
                            JSONObject forecastJSON = new JSONObject(responseBody);
                            WeatherAlert forecast = WeatherAlertBuilder.build(forecastJSON, user.getProfile().getUnits());
                            sendWeatherNotification(forecast.toString(getResources()));
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;

                    default:
                        Log.e(TAG, "Weather Underground error");
                        break;
                }

            }
        };
        String unformattedWeatherUrl = RootUrl.getInstance().getUrlFromMap("get_weather");
        String formattedUrl = String.format(Locale.US, unformattedWeatherUrl, "YOUR_WEATHER_API_KEY", lat, lon);
        Intent weatherIntent = BriratecRESTService.buildGetIntent(this, BriratecRESTService.class, user, formattedUrl, resultReceiver);
        startService(weatherIntent);
    }

    /**
     * Sends now when connected and not sleep tracking, with an expiry, and clears the stored
     * state. When disconnected or sleep tracking, it stores the text and a flag that onConnected
     * or deviceSleepModeChanged later use to send it. Null text does nothing.
     */
    private void sendWeatherNotification(String notificationText) {
        Log.i(TAG, "sending weather notification");

        if (notificationText != null) {

            if (peripheralManager.isConnected() && peripheralManager.getSleepTrackingState() != PeripheralManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON) {
                Calendar calendar = Calendar.getInstance();
                Date now = new Date();
                calendar.setTime(now);
                // Tomorrow (add 1 day)
                calendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
                // Calendar months start at 0, hence the +1. Sent at any time on day N, the alert
                // expires at 04:59 on day N+1.
                BriratecDateTime endDateTime = new BriratecDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 4, 59);
                peripheralManager.addNotification(getNotificationId(), PeripheralManager.NotificationType.BRIRATEC_NOTIFICATION_TYPE_GENERAL, notificationText, "", null, endDateTime);
                Log.i(TAG, "Weather Alert Sent to Device " + notificationText);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("weather_alert_sent", true);
                editor.putBoolean("weather_alert_add_notification_on_connect", false);
                editor.putBoolean("weather_alert_add_notification_on_wake", false);
                editor.remove("weather_alert_text");
                editor.apply();

            } else if (!peripheralManager.isConnected()) {
                Log.i(TAG, "device not connected, weather alert stored");
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("weather_alert_add_notification_on_connect", true);
                editor.putString("weather_alert_text", notificationText);
                editor.apply();
            } else if (peripheralManager.getSleepTrackingState() == PeripheralManager.SleepTrackingState.BRIRATEC_SLEEP_TRACKING_ON) {
                Log.i(TAG, "device is asleep, weather alert stored");
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("weather_alert_add_notification_on_wake", true);
                editor.putString("weather_alert_text", notificationText);
                editor.apply();
            }
        }
    }

    /**
     * Draws random ids in [0, Integer.MAX_VALUE) and retries until it finds one not used during
     * this service's life; every returned id is recorded.
     */
    private int getNotificationId() {
        Random r = new Random();
        int i = r.nextInt(Integer.MAX_VALUE);
        if (!usedIds.contains(i)) {
            usedIds.add(i);
        } else {
            i = getNotificationId();
        }
        return i;
    }

    /**
     * Posted to mHandler as a Runnable rather than started, so run executes on the main thread and
     * Looper.myLooper returns its looper, where the single location callback arrives.
     */
    class LocationThread extends Thread implements LocationListener {

        @Override
        public void run() {
            try {
                Log.i(TAG, "requesting location for weather alert");
                locationManager.requestSingleUpdate(locationCriteria, this, Looper.myLooper());
            } catch (SecurityException e) {
                Log.e(TAG, "cannot get weather alert - location services off");
                requestingWeather = false;
            }

        }

        /**
         * The fix leads straight to the forecast request.
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, String.format("location received, %.3f, %.3f", location.getLatitude(), location.getLongitude()));
            requestForecast(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
