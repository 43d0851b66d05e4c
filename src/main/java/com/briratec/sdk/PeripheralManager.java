/*
 * Keeps one process-wide Bluetooth LE connection to a peripheral and passes data between it and
 * the static PeripheralManagerWrapper, which runs the device protocol. Scan, connect, disconnect,
 * close and all timers are posted to one Handler. GATT callbacks move the connection through a
 * fixed chain: link up, service discovery, one notification descriptor write per characteristic,
 * then didConnect to the wrapper, whose later device state report runs onConnected. Outgoing
 * wrapper packets are queued and written one at a time, each write completion releasing the next,
 * while each incoming notification gets a two-byte characteristic id in front and goes to the
 * wrapper. A soft timer polls until a hard limit and then fails the attempt, which can schedule a
 * reconnect. Most other public methods forward to the wrapper, and its callbacks are forwarded to
 * one listener, with integer codes turned into enums by ordinal.
 */
package com.briratec.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.manager.LoggingManager.LOGEVENT;
import com.briratec.sdk.datatypes.ConnectionStage;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * API level 18 is where the LE scan and GATT classes used throughout this class first appear. The
 * class is also the wrapper's callback target, because init passes this to
 * PeripheralManagerWrapper.setHandler.
 */
@TargetApi(18)
public class PeripheralManager implements PeripheralManagerWrapper.PeripheralManagerWrapperListener, Serializable {


    /**
     * Hard limit in ms for a whole connection attempt, measured from connectionStartedTime and
     * checked only when connectionTimeoutSoft fires. Because that timer is re-posted at several
     * steps, the failure lands on the first poll after 70 s have passed, not exactly at 70 s.
     */
    private static final int CONNECTION_TIMEOUT_LENGTH = 70000;
    /**
     * Interval in ms between soft timer checks while connecting or discovering services. Each
     * check either re-posts the timer or, once past the hard limit, fails the attempt.
     */
    private static final int CONNECTION_SOFT_TIMEOUT = 5000;
    /**
     * Longer soft timer interval used after didConnect, while the wrapper has not yet reported a
     * device state that counts as connected.
     */
    private static final int CONNECTION_SDK_CONNECT_TIMEOUT = 10000;

    /**
     * Action of the Intent that receivedMusicCommand builds and hands to the listener, with the
     * command word in a "command" extra.
     */
    private static final String MUSIC_SERVICE_INTENT = "com.android.music.musicservicecommand";
    /**
     * Default scan length in ms. scan() passes it on, and it becomes the postDelayed delay of
     * scanStopper.
     */
    public static final int DEFAULT_SCAN_LENGTH = 30000;

    private static final String TAG = "PeripheralManager";
    private static final long serialVersionUID = 2L;
    /**
     * Lowest cpVersion at which RX2 writes switch to write-without-response. cpVersion is -1 until
     * onConnected reads it, so RX2 writes are acknowledged until then.
     */
    private static final int TURBO_CP_VERSION = 2;
    private static final String FLURRY_RESULT_KEY = "Result";
    /**
     * Static map of phone model, OS release and API level, filled by init and attached to
     * connection log events. Callers that add a "Result" entry copy it first, so this map keeps
     * only those three keys.
     */
    private static final HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Delay in ms before scheduledReconnect runs after a failed attempt that the listener did not
     * cancel.
     */
    private static final int RECONNECT_ON_FAIL_DELAY = 30000;
    private static final String MESSAGE_LOG_NAME = "MessageLogs";
    public static final String PEDO_LOG_FILES = "PedoLogFiles";

    /**
     * The singleton, created lazily by getInstance. The constructor is private, so that is the
     * only way to get one.
     */
    private static PeripheralManager instance = null;
    /**
     * Maps each recognised protocol characteristic to the GATT characteristic found for it. It is
     * rebuilt in onServicesDiscovered for every matching service and is null until the first
     * discovery, which sendBLEPacket and the notification chain rely on having run.
     */
    private Map<BriratecGattAttributes.BriratecGattCharacteristic, BluetoothGattCharacteristic> characteristicMap;
    /**
     * Keyed by characteristic UUID string. Discovery puts false for every recognised
     * characteristic.
     */
    private Map<String, Boolean> characteristicSubscriptionMap;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothGatt mBluetoothGatt = null;

    // connection to the sdk
    private PeripheralManagerListener listener;
    /**
     * Last non-null DeviceInfo from the wrapper. It stays null until updateDeviceInfo first gets a
     * value, so getBattery checks it before use.
     */
    private DeviceInfo connectedDeviceInfo;

    // context
    private BriratecGattAttributes.BriratecGattService briratecGattService = BriratecGattAttributes.BriratecGattService.MULTIPLE_CHARACTERISTIC;
    private Context context;
    /**
     * Built with the no-argument Handler constructor in init, so it is bound to the Looper of the
     * thread that first calls getInstance. Every scan, connect, disconnect, close and timer
     * runnable runs on that thread.
     */
    private Handler bluetoothHandler;
    /**
     * Position in the notification setup chain. Values 0 up to the TX list length minus one select
     * the next TX characteristic. The length itself means the DB step is due, and length + 1
     * triggers didConnect.
     */
    private int lastNotifiedCharacteristic = 0;
    /**
     * Reused 22-byte buffer: a 2-byte characteristic id followed by a 20-byte payload. Every
     * notification overwrites it before it is passed to the wrapper.
     */
    private byte[] toSDKPacketWithUUID;
    /**
     * Scan results keyed by advertised name. A repeated advertisement replaces the entry, which
     * refreshes its RSSI.
     */
    private HashMap<String, Peripheral> foundPeripherals;
    /**
     * Paired with scannedRssis: the n-th device goes with the n-th RSSI. Both queues are only
     * touched while holding the scannedDevices lock, which keeps the pairs aligned.
     */
    private final Queue<BluetoothDevice> scannedDevices = new ArrayDeque<BluetoothDevice>();
    private final Queue<Integer> scannedRssis = new ArrayDeque<Integer>();
    /**
     * Packets from the wrapper waiting to be written. It is a concurrent queue because queuePacket
     * adds to it while GATT write callbacks, which can arrive on a different thread, take from it.
     * A disconnect empties it.
     */
    private Queue<byte[]> outgoingPacketQueue;
    /**
     * True while a characteristic write is in flight. compareAndSet(false, true) lets exactly one
     * caller start a write. onCharacteristicWrite, sendBLEPacket and writeCharacteristic clear it
     * on their paths.
     */
    private AtomicBoolean isSendingPackets = new AtomicBoolean(false);
    /**
     * Target of every reconnect. It stays set after a disconnect, and only removeUser(true) clears
     * it.
     */
    private Peripheral lastConnectedPeripheral;
    /**
     * Milestones and currentGoal are stored so that onConnected can send them again after each
     * connection.
     */
    private BriratecActivityGoal[] milestones;
    private BriratecActivityGoal currentGoal;


    // connection flags
    private boolean isConnected = false;
    /**
     * True while the GATT link itself is up. This differs from isConnected, which becomes true
     * only once the wrapper reports a connected device state.
     */
    private boolean isBluetoothConnected = false;
    private boolean isSearching = false;
    /**
     * True from the first connect of an attempt until endConnectionAttempt. Retries inside an
     * attempt keep the original start time, so the hard limit covers all of them.
     */
    private boolean connectionStarted = false;
    /**
     * Start of the current attempt in epoch ms, or -1 when no attempt is running.
     */
    private long connectionStartedTime = -1;
    /**
     * When true, a device state of 5 makes deviceStateUpdated start registration before
     * onConnected.
     */
    private boolean shouldPair = false;
    /**
     * Control point version reported by the wrapper in onConnected. It is -1 before that and after
     * removeUser, and sendBLEPacket reads it to choose the write type.
     */
    private int cpVersion = -1;

    // debug
    private String appID;
    /**
     * True while an update run started by runUpdateWithFileName is in progress. setUpdating
     * toggles the wrapper's log writing together with it.
     */
    private boolean updating = false;

    // scan targets and testing
    public String connectionTarget;
    /**
     * Optional hook, set through setTester. It is only called from
     * deleteCumulativeActivityDataList.
     */
    private PeripheralManagerTester tester;
    /**
     * One-shot filter set by scanForCode. It is cleared when a peripheral with this code is found
     * or when endScan runs.
     */
    public String targetCode;

    // Manual Disconnect Flag
    private boolean manualDisconnect = false;

    /**
     * Returns null until the wrapper has delivered device info at least once.
     */
    public DeviceInfo getConnectedDeviceInfo() {
        return connectedDeviceInfo;
    }

    /**
     * Returns the live map, so callers see entries that later scan results add or replace.
     */
    public Map<String, Peripheral> getFoundPeripherals() {
        return foundPeripherals;
    }

    /**
     * Must be called before scanning or connecting, because most callbacks and endScan call the
     * listener without a null check.
     */
    public void setListener(PeripheralManagerListener listener) {
        this.listener = listener;
    }




    /**
     * Blocks overlapping scans. scan sets it before posting, and endScan, connect and reinitialize
     * clear it.
     */
    private boolean scanning = false;
    /**
     * When true, the next GATT disconnect closes the connection instead of reconnecting and resets
     * the flag. removeUser(true) sets it and every connect clears it.
     */
    private boolean stopReconnect = false;



    /**
     * Private so that getInstance is the only way to create the object.
     */
    private PeripheralManager(){
    }


    /**
     * One-time setup from getInstance. It binds the Handler, looks up the adapter, registers this
     * object with the wrapper, allocates the packet buffers and records device details for
     * logging.
     */
    private void init(Context c) {
        this.context = c;
        this.appID = context.getPackageName();
        // The Handler takes the calling thread's Looper, so that thread must have one.
        bluetoothHandler = new Handler();
        if(foundPeripherals == null)
            foundPeripherals = new HashMap<String, Peripheral>();
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        }
        // 22 bytes: 2 for the characteristic id and 20 for the payload. onCharacteristicChanged
        // and the wrapper's receivedPacket length both depend on this size.
        toSDKPacketWithUUID = new byte[22];
        // From here on, wrapper callbacks such as queuePacket and deviceStateUpdated arrive at
        // this instance.
        PeripheralManagerWrapper.setHandler(this);
        outgoingPacketQueue = new ConcurrentLinkedQueue<byte[]>();
        params.put("model", android.os.Build.MODEL);
        params.put("osVersion", android.os.Build.VERSION.RELEASE);
        params.put("apiLevel", Integer.toString(android.os.Build.VERSION.SDK_INT));
    }

    /**
     * Swaps in a fresh manager and adapter on the handler thread and drops the GATT object, so the
     * next connect calls connectGatt again. Clearing scanning lets scan() start again, but
     * isConnected, isBluetoothConnected and the wrapper are left as they were.
     */
    public void reinitialize(final Context c){
        Crashlytics.getInstance().core.log("Gatt null from reinitialization");
        bluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Reinitializing Bluetooth");
                mBluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                scanning = false;
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = null;
                Log.i(TAG, "Reinitializing complete");
            }
        });
    }

    /**
     * Creates and initialises the singleton on the first call. Later calls return it and ignore
     * their context argument.
     */
    public static PeripheralManager getInstance(Context c) {
        if (instance == null) {
            synchronized ( PeripheralManager.class ) {
                instance = new PeripheralManager();
                instance.init(c);
            }
        }
        return instance;
    }

    /**
     * Scans for DEFAULT_SCAN_LENGTH ms.
     */
    public boolean scan() {
        return scan(DEFAULT_SCAN_LENGTH);
    }


    /**
     * Returns false, without posting anything, when a scan is already running or there is no
     * adapter. Otherwise true means the scan was queued, not that it started. The value is used as
     * a postDelayed delay, so it is in milliseconds.
     */
    public boolean scan(final int scanSecs) {
        Log.i(TAG, "starting scan...");
        if(isBluetoothConnected)
            Log.e(TAG, "Starting scan while BT connected, why?!?");

        boolean retVal = true;

        // scanning is set before posting, so a second call made before the runnable runs is
        // rejected.
        if ((mBluetoothAdapter != null) && !scanning) {
            scanning = true;
            bluetoothHandler.post(new Runnable() {

                @Override
                public void run() {
                    startSearching();
                    // Each LE result goes to mLeScanCallback, which queues it and posts
                    // foundDeviceCaller.
                    mBluetoothAdapter.startLeScan(mLeScanCallback);

                    // When the delay expires, scanStopper stops the scan and reports a scan
                    // time-out unless endScan has removed it first.
                    bluetoothHandler.postDelayed(scanStopper, scanSecs);
                }
            });
        }
        else if(scanning) {
            Log.e(TAG, "ALREADY SCANNING, can't scan");
            retVal =  false;
        }else {
            Log.e(TAG, "start scan failed, no bluetoothAdapter");
            retVal =  false;
        }
        return retVal;
    }

    /**
     * Start scanning for a specific peripheral
     * @param p a peripheral object to scan for
     * @return true on success
     */
    public boolean scanFor(Peripheral p) {
        // Sets a name filter that foundDeviceCaller compares with each 20-character device name. A
        // match clears the filter and calls foundTargetDevice.
        Log.i(TAG, "Scanning for peripheral " + p.toString());
        connectionTarget = p.getName();
        return scan();
    }

    /**
     * Same as scanFor, but the filter is compared with Peripheral.getCode() and is checked only
     * when the name filter did not match.
     */
    public boolean scanForCode(String code) {
        Log.i(TAG, "Scanning for peripheral with code " + code);
        targetCode = code;
        return scan();
    }


    /**
     * Posts the stop to the handler thread and returns without waiting. Without an adapter it runs
     * endScan directly and returns false.
     */
    public boolean stopScan() {
        Log.v(TAG, "stopping scan...");
        boolean retVal = true;
        if (mBluetoothAdapter != null) {
            bluetoothHandler.post(new Runnable() {

                @Override
                public void run() {
                    endScan();
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    synchronized (scannedDevices) {
                        // Pending foundDeviceCaller posts are removed together with the queues
                        // they would read. A leftover post would otherwise call remove() on an
                        // empty ArrayDeque and throw NoSuchElementException.
                        bluetoothHandler.removeCallbacks(foundDeviceCaller);
                        scannedDevices.clear();
                        scannedRssis.clear();
                    }
                }
            });

        }
        else {
            Log.e(TAG, "stop scan failed, no Bluetooth adapter");
            endScan();
            retVal =  false;
        }
        return retVal;
    }

    /**
     * Resets scan state, drops both target filters, cancels scanStopper and calls
     * listener.onStopScan(false). Callers include stopScan, which runs from connect, scanStopper
     * and the public API.
     */
    private void endScan() {
        if(scanning)
            Log.d(TAG, "Stopping scan...");
        scanning = false;
        connectionTarget = null;
        targetCode = null;
        bluetoothHandler.removeCallbacks(scanStopper);
        listener.onStopScan(false);
        stopSearching();
    }



    /**
     * Connects to the GATT server hosted on the  BluetoothDevice.
     * The bluetooth connection callback happens asynchronously.
     * @param peripheral the peripheral to connect to
     * @param pair flag for calling beginRegistration from the found device
     */
    public void connect(final Peripheral peripheral, boolean pair) {
        // Cancels any pending reconnect so that only this attempt runs.
        bluetoothHandler.removeCallbacks(scheduledReconnect);

        // Set right away, before the handler runnable runs, so a scheduledReconnect that is
        // already running sees the new value.
        shouldPair = pair;
        bluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                scanning = false;
                // A connect while the device-level connection is up only logs. Nothing is reset.
                if(isConnected) {
                    Log.w(TAG, "Connecting when already connected!");
                } else if (mBluetoothAdapter == null || peripheral == null || peripheral.getAddress() == null) {
                    Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
                } else {
                    Log.i(TAG, "Connect has been called on " + peripheral.toString() + ", shouldPair = " + shouldPair);
                    lastConnectedPeripheral = peripheral;
                    // Builds a BluetoothDevice from the stored address. No scan result is needed
                    // for that.
                    final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(peripheral.getAddress());
                    if (device == null) {
                        Log.e(TAG, "Device not found.  Unable to connect.");
                    } else {
                        bluetoothHandler.removeCallbacks(connectionTimeoutSoft);
                        // Stopping the scan also runs endScan, which tells the listener
                        // onStopScan. startSearching then tells it onSearching again.
                        stopScan();
                        // Cleared so that a later unrequested disconnect reconnects instead of
                        // closing.
                        stopReconnect = false;

                        startSearching();

                        // Only do this first time through
                        if(!connectionStarted) {
                            Log.d(TAG, "Starting client connect attempt");
                            // Only the first try of an attempt records the start time and opens a
                            // logging session. Reconnects from scheduledReconnect or from the
                            // disconnect callback keep both until endConnectionAttempt.
                            connectionStartedTime = System.currentTimeMillis();
                            connectionStarted = true;
                            // This local map hides the static params. The session log gets only
                            // the device name and address.
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("device_name", peripheral.getName());
                            params.put("device_address", peripheral.getAddress());
                            LoggingManager.logSessionStart(LoggingManager.LOGSESSION.CONNECTION, params);
                        }
                        // Records the stage so that onConnectionFailed can log where the attempt
                        // stopped. Later callbacks move it forward to service discovery,
                        // descriptor write and SDK connect.
                        failStage = LOGEVENT.BT_FAIL_BLUETOOTH_CONNECT;

                        // A GATT object that was never closed is reconnected in place. close()
                        // nulls it, so after a close a new one is made with autoConnect false.
                        if (mBluetoothGatt != null) {
                            Log.i(TAG, "BTSTATE connecting to existing gatt...");
                            mBluetoothGatt.connect();
                        } else {
                            Log.i(TAG, "BTSTATE acquiring new gatt and connecting...");
                            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
                        }
                        // Clears the device's cached services before discovery through the refresh
                        // method. connect ignores the result.
                        refreshDeviceServicesCache(mBluetoothGatt);
                        // Starts the soft timer polling for this attempt.
                        bluetoothHandler.postDelayed(connectionTimeoutSoft, CONNECTION_SOFT_TIMEOUT);
                    }
                }

            }
        });
    }

    /**
     * Stores the activity data that deviceStateUpdated passes to beginRegistration when shouldPair
     * is true and state 5 is reported.
     */
    public void connect(final Peripheral peripheral, boolean pair, BriratecActivityData startingActivityData) {
        Log.d(TAG, "connecting with starting activity data " + startingActivityData.toString());
        this.startingActivityData = startingActivityData;
        connect(peripheral, pair);
    }

    /**
     * Manual disconnect. Once the link drops, the GATT is closed and no reconnect follows.
     */
    public void disconnect() {
        disconnect(true);
    }

    /**
     * Non-manual disconnect. The disconnect callback reconnects to lastConnectedPeripheral, unless
     * stopReconnect was set.
     */
    public void disconnectAndReconnect() {disconnect(false);}

    /**
     * When the link is up, it sets manualDisconnect and asks the GATT to disconnect, and the
     * STATE_DISCONNECTED callback then closes or reconnects. When the link is not up, it closes
     * directly, which ends a pending connectGatt. Without a GATT object it only logs.
     */
    private void disconnect(final boolean manual) {
        if (mBluetoothGatt != null) {
            bluetoothHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isBluetoothConnected) {
                        Log.i(TAG, "BTSTATE disconnecting with manual = " + manual);
                        setManualDisconnect(manual);
                        mBluetoothGatt.disconnect();
                    } else {
                        Log.i(TAG, "BTSTATE canceling connection (disconnect)");
                        Crashlytics.getInstance().core.log("Gatt close from disconnect while not connected");
                        close();
                    }
                }
            });
        } else {
            Log.e(TAG, "No Bluetooth device to disconnect");
        }
    }


    // failStage is the part of the connection that's currently happening - scanning, bluetooth connecting, service discovery, etc
    // This enables us to tag the connection attempt failure with it's stage
    private LOGEVENT failStage;

    // called to handle failures during the connection process
    private void onConnectionFailed(String reason) {onConnectionFailed(reason, ConnectionStage.NOT_SCANNING);}
    /**
     * Logs the stage the attempt reached as its result and ends the attempt. It then disconnects
     * manually and asks the listener, which returns true to cancel reconnecting. Otherwise, if a
     * peripheral is known, scheduledReconnect runs after 30 s. For example, a hard timeout while
     * waiting for descriptor writes logs BT_FAIL_DESCRIPTOR_WRITE as the Result.
     */
    private void onConnectionFailed(String reason, ConnectionStage stage) {

        Log.e(TAG, "onConnectionFailed for " + reason);

        // default message
        String logMessage = "Timeout in unknown stage";
        // A copy, so adding "Result" leaves the shared static params unchanged.
        HashMap<String, String> newParams = new HashMap<String, String>(params);

        // log as the specific connection failure
        if(failStage != null) {
            LoggingManager.logEvent(failStage, params);
            newParams.put("Result", failStage.toString());
            LoggingManager.logEvent(LOGEVENT.BT_CONNECTION_ATTEMPT_RESULT, newParams);
        } else {
            newParams.put("Result", logMessage);
            LoggingManager.logEvent(LOGEVENT.BT_CONNECTION_ATTEMPT_RESULT, newParams);
        }

        // Must run before the reconnect is posted, because endConnectionAttempt removes
        // scheduledReconnect. It also clears connectionStarted, so the reconnect starts a new
        // timed attempt.
        endConnectionAttempt();
        disconnect();
        boolean killReconnect = listener.onConnectionFailed(reason, stage);
        // see if we were going to reconnect
        if(!killReconnect && lastConnectedPeripheral != null) {
            // The Calendar only computes the time shown in the log message. The delay itself is
            // the postDelayed argument.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MILLISECOND, RECONNECT_ON_FAIL_DELAY);
            Log.w(TAG, "Could not connect to peripheral " + lastConnectedPeripheral.getName() + ", reconnect scheduled for " + c.getTime());
            bluetoothHandler.postDelayed(scheduledReconnect, RECONNECT_ON_FAIL_DELAY);

        }
    }


    /**
     * Runs on the handler thread. It tells the wrapper about a disconnect only if the device-level
     * connection was up, then clears both connection flags and closes and nulls the GATT object. A
     * later call finds null and only logs.
     */
    public void close() {
        bluetoothHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt == null) {
                    Log.w(TAG, "received closed() while gatt already closed");
                } else {
                    // Cleared so that a manual flag set before this close does not affect a later
                    // connection's disconnect callback.
                    setManualDisconnect(false);
                    if (isConnected) {
                        PeripheralManagerWrapper.didDisconnect();
                    }
                    isConnected = false;
                    isBluetoothConnected = false;
                    Log.i(TAG, "Closing gatt...");
                    try {
                        mBluetoothGatt.close();
                    } catch (NullPointerException e) {
                        Log.e(TAG, "NullPointerException on trying to close Gatt");
                        Crashlytics.getInstance().core.logException(e);
                    }
                    mBluetoothGatt = null;
                }
            }
        });
    }

    /**
     * Calls listener.onSearching every time, even when already searching.
     */
    private void startSearching() {
        Log.v(TAG, "Starting search");
        listener.onSearching();
        isSearching = true;
    }

    /**
     * Only clears the flag. No listener call matches the onSearching that startSearching sends.
     */
    private void stopSearching() {
        if(isSearching) {
            Log.v(TAG, "Sending stopSearching msg");
            isSearching = false;
        }
    }

    public void disableSleepTrackingMode() {
        PeripheralManagerWrapper.disableSleepTrackingMode();
    }

    public void enableSleepTrackingMode() {
        PeripheralManagerWrapper.enableSleepTrackingMode();
    }

    /**
     * Asks the wrapper for files. Results come back through didRetrieveBriratecFiles.
     */
    public void getFiles() {
        PeripheralManagerWrapper.getFiles();
    }

    public static final int MAX_NOTIFICATION_TITLE = 32;
    public static final int MAX_NOTIFICATION_LENGTH = 120;


    /**
     * Starts GATT service discovery and restarts the soft timer, so each discovery gets a full
     * poll interval while the hard limit still counts from the attempt start. A false return only
     * logs, and the attempt is then ended by the timer.
     */
    private void tryDiscoveringServices() {
        if (mBluetoothGatt == null) {
            Log.e(TAG, "mBluetoothGatt null");
        } else {
            if(mBluetoothGatt.discoverServices()) {
                Log.i(TAG, "Gatt Service Discovery Started");
                bluetoothHandler.removeCallbacks(connectionTimeoutSoft);
                bluetoothHandler.postDelayed(connectionTimeoutSoft, CONNECTION_SOFT_TIMEOUT);
            } else {
                Log.w(TAG, "BLEError: Gatt Service Discovery failed");
            }
        }
    }


    @Override
    public void queuePacket(byte[] buffer) {
        Log.v(TAG, "Queueing packet: " + Arrays.toString(buffer));
        if(buffer == null){
            Log.e(TAG, "packet is null!");
            return;
        }
        outgoingPacketQueue.add(buffer);
        // Only the caller that flips the flag from false to true starts sending, so two writes are
        // never in flight at once.
        if(isSendingPackets.compareAndSet(false, true))
        {
            Log.i(TAG, "Starting: Outgoing Packet Queue Size " + outgoingPacketQueue.size());
            sendBLEPacket(outgoingPacketQueue.remove());
        }
    }

    /**
     * The first two bytes pick the characteristic and bytes 2 to 21 are its value. Each id byte is
     * printed as unsigned hex without zero padding and the two are joined. For example, {0x12,
     * 0x34, ...} gives "1234" and {0x00, 0x12, ...} gives "012".
     */
    private void sendBLEPacket(byte[] buffer) {
        BluetoothGattCharacteristic currentCharacteristic = null;
        String RxCharacteristicId =(Integer.toHexString(buffer[0] & 0xFF) + Integer.toHexString(buffer[1]&0xFF));

        BriratecGattAttributes.BriratecGattCharacteristic rxCharacteristic = briratecGattService.getRxCharacteristicFromCharacteristicId(RxCharacteristicId);

        if (rxCharacteristic != null) {
            Log.i(TAG, "Writing to " + rxCharacteristic.getCharacteristicId());
            currentCharacteristic = characteristicMap.get(rxCharacteristic);
        } else {
            Log.e(TAG, "Unknown Characteristic Id" + RxCharacteristicId);
        }

        // With no matching characteristic the packet is dropped and the flag released. Packets
        // still queued go out when the next queuePacket call claims the flag.
        if(currentCharacteristic != null) {

            // Arrays.copyOfRange pads with zeros when the buffer is shorter than 22 bytes, so the
            // value is always 20 bytes. A buffer shorter than 2 bytes has already thrown while the
            // id was built.
            currentCharacteristic.setValue(Arrays.copyOfRange(buffer, 2, 22));

            // RXS always uses write-without-response. RX2 uses it only once cpVersion is at least
            // 2, and every other case uses acknowledged writes.
            if ((rxCharacteristic == BriratecGattAttributes.BriratecGattCharacteristic.RX2 && cpVersion >= TURBO_CP_VERSION)
                    || rxCharacteristic == BriratecGattAttributes.BriratecGattCharacteristic.RXS) {
                Log.v(TAG, "Utilizing turbo cp");
                currentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                if (rxCharacteristic == BriratecGattAttributes.BriratecGattCharacteristic.RX2)
                    Log.v(TAG, "Not utilizing turbo cp");

                currentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            writeCharacteristic(currentCharacteristic);
        } else {
            isSendingPackets.set(false);
        }
    }

    /**
     * Without a GATT object the flag is released and nothing is written. Otherwise the result of
     * writeCharacteristic is only logged, and the flag waits for onCharacteristicWrite.
     */
    private void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) {
            isSendingPackets.set(false);
            return;
        }
        boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
        Log.i("INFO", "writing characteristic with status " + status);
    }

    // send the update out the door - the actual data is handled via passing queued packets from the sdk
    public BriratecErrorCode runUpdateWithFileName(String filename) {
        Log.i(TAG, "OTADBG update filename is " + filename);
        // The SDK status is indexed by ordinal, so an out-of-range value throws. Only BRIRATEC_OK
        // marks the update as running.
        BriratecErrorCode status = BriratecErrorCode.values()[PeripheralManagerWrapper.runUpdateWithFileName(filename)];
        if(status == BriratecErrorCode.BRIRATEC_OK) {
            Log.i(TAG, "OTADBG update started successfully");
            // Also turns on SDK log writing. OTAUpdateCompleted and OTAUpdateFailed turn it off
            // again through setUpdating(false).
            setUpdating(true);
        }
        else {
            Log.e(TAG, "OTADBG Failing update start, fatal error " + status);
        }
        return status;
    }

    public void finishRegistration(String token) {
        Log.d(TAG, "Finishing registration...");
        PeripheralManagerWrapper.finishRegistration(token);
    }

    /**
     * Always clears pairing, the starting activity data and cpVersion before telling the wrapper.
     * With disconnect true it also forgets the reconnect target, cancels pending reconnect and
     * soft timer work, and sets stopReconnect so that the next disconnect callback closes the
     * GATT. It does not disconnect by itself.
     */
    public void removeUser(boolean disconnect) {
        Log.d(TAG, "Remove user called");
        shouldPair = false;
        // If full disconnect is needed, stop reconnect, because we're removing our target.
        if(disconnect) {
            stopReconnect = true;
            lastConnectedPeripheral = null;
            bluetoothHandler.removeCallbacks(scheduledReconnect);
            bluetoothHandler.removeCallbacks(connectionTimeoutSoft);
        }
        startingActivityData = null;
        // Reset to -1, so RX2 writes fall back to acknowledged mode until the next onConnected.
        cpVersion = -1;
        PeripheralManagerWrapper.removeUser();
    }


    /**
     * Enables or disables notification on a give characteristic.
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
        boolean enabled) {
        // Both the adapter and the GATT object must exist. Otherwise nothing happens, and the
        // notification chain waits for the timeout.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (characteristic != null) {
            boolean sent = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            if (sent) {
                // 0x2902 is the standard Client Characteristic Configuration descriptor. Writing
                // it makes the peripheral send notifications, and its completion arrives in
                // onDescriptorWrite, which moves the setup chain forward. A null characteristic
                // writes nothing, so no onDescriptorWrite follows.
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Reads the byte as unsigned: (byte) 0xFF gives "255" instead of "-1".
     */
    private static String unsignedStringFromByte(byte b) {
        return String.valueOf(b & 0xFF);
    }


    // file test related stuff
    public void startFileTests() {
        PeripheralManagerWrapper.startFileTests();

    }

    public void debugAuthDevice(){
        PeripheralManagerWrapper.debugAuthDevice();
    }

    /**
     * Forwards the test parameters unchanged. Progress, pass and fail results come back through
     * the test callbacks below, which forward them to the listener.
     */
    public boolean startFileTestsWithParameters(int numFiles, int numTimes, int min, int max, boolean rand, int inc) {
        return PeripheralManagerWrapper.startFileTestsWithParameters(numFiles, numTimes, min, max, rand, inc);
    }


    /**
     * Call the wrapper and return whatever it spits out.
     * @return the battery level reported by the device.
     */
    public int getBattery() {
        // Also stores the level in the cached device info, once info has been received.
        int level = PeripheralManagerWrapper.getBattery();
        // connectedDeviceInfo stays null until device info has been received
        if(connectedDeviceInfo != null)
            connectedDeviceInfo.setBattery(level);
        return level;
    }

    /**
     * These getters ask the wrapper on every call. Nothing is cached here.
     */
    public long getRegisteredAccountID() {
        return PeripheralManagerWrapper.getRegisteredAccountID();
    }
    public int getResetCount() {
        return PeripheralManagerWrapper.getResetCount();
    }
    public String getHardwareVersion() {
        return PeripheralManagerWrapper.getHardwareVersion();
    }

    public String getFirmwareVersion() {
        return PeripheralManagerWrapper.getFirmwareVersion();
    }

    public String getRadioVersion() {
        return PeripheralManagerWrapper.getRadioVersion();
    }

    public String getRadioFirmwareVersion(){return PeripheralManagerWrapper.getRadioFirmwareVersion();}

    public String getCRC() {
        return PeripheralManagerWrapper.getCRC();
    }

    /**
     * numDates is forwarded as given. The log line lists every element of dates, whatever numDates
     * is.
     */
    public boolean deleteActivityTotals(BriratecDate[] dates, int numDates) {
        StringBuilder sb = new StringBuilder("DVCDTA Deleting activity totals");
        for(BriratecDate d: dates) {
            sb.append(" ").append(d);
        }
        Log.d(TAG, sb.toString());
        return PeripheralManagerWrapper.deleteActivityTotals(dates, numDates);
    }

    public boolean deleteActivityMinutes(BriratecDate[] dates, int numDates) {
        StringBuilder sb = new StringBuilder("DVCDTA Deleting activity minutes");
        for(BriratecDate d: dates) {
            sb.append(" ").append(d);
        }
        Log.d(TAG, sb.toString());
        return PeripheralManagerWrapper.deleteActivityMinutes(dates, numDates);
    }

    /**
     * Logs only the count passed in, not the date-times.
     */
    public boolean deletePedometerStateLogs(BriratecDate[] datetimes, int numDatetimes) {
        Log.d(TAG, "DELETING " + numDatetimes + " pedostatelogs");
        return PeripheralManagerWrapper.deletePedometerStateLogs(datetimes, numDatetimes);
    }

    public boolean deleteSleepLogs(BriratecDateTime[] datetimes, int numDatetimes) {
        StringBuilder sb = new StringBuilder("DVCDTA Deleting sleep logs");
        for(BriratecDateTime d: datetimes) {
            sb.append(" ").append(d);
        }
        Log.d(TAG, sb.toString());
        return PeripheralManagerWrapper.deleteSleepLogs(datetimes, numDatetimes);
    }

    /**
     * The count comes from the array length. The tester, if set, sees the list before the wrapper
     * call.
     */
    public boolean deleteCumulativeActivityDataList(BriratecDateTime[] datetimes) {
        StringBuilder sb = new StringBuilder("DVCDTA Deleting cumulative data block");
        for(BriratecDateTime d: datetimes) {
            sb.append(" ").append(d);
        }
        Log.d(TAG, sb.toString());
        int numDateTimes = datetimes.length;
        if(tester != null) tester.onDeleteCumulativeActivityDataList(datetimes);
        return PeripheralManagerWrapper.deleteActivityDataList(datetimes, numDateTimes);
    }

    /**
     * Logs the dates together with the wrapper's result, after the call.
     */
    public boolean deleteCumulativeActivityDays(BriratecDate[] dates) {
        StringBuilder sb = new StringBuilder("DVCDTA Deleting cumulative days");
        for(BriratecDate d: dates) {
            sb.append(" ").append(d);
        }
        int numDateTimes = dates.length;
        boolean result = PeripheralManagerWrapper.deleteActivityDays(dates, numDateTimes);
        sb.append(" with status ").append(result);
        Log.d(TAG, sb.toString());
        return result;
    }

    /**
     * The file type is sent as its ordinal. The wrapper status becomes a BriratecErrorCode by
     * ordinal, so a status outside 0 to 9 throws ArrayIndexOutOfBoundsException.
     */
    public BriratecErrorCode deleteBriratecFiles(BriratecFile.FileType fileType, BriratecFile[] files) {
        int status = PeripheralManagerWrapper.deleteBriratecFiles(fileType.ordinal(), files, files.length);
        BriratecErrorCode code = BriratecErrorCode.fromInt(status);
        Log.d(TAG, "Deleting " + files.length + " files of type " + fileType + ", Status: " + code);
        return code;
    }

    /**
     * Same ordinal mapping as deleteBriratecFiles. For example, status 2 becomes
     * BRIRATEC_ERROR_BUSY.
     */
    public BriratecErrorCode deleteSurveyAnswer(int surveyID) {
        int status = PeripheralManagerWrapper.deleteSurveyAnswer(surveyID);
        return BriratecErrorCode.values()[status];
    }

    /**
     * Needs the adapter that init obtained. The call toggles the phone's Bluetooth radio.
     */
    public void disableBluetooth() {
        Log.i(TAG, "Manually disabling Bluetooth");
        mBluetoothAdapter.disable();
    }

    public void enableBluetooth() {
        Log.i(TAG, "Manually enabling Bluetooth");
        mBluetoothAdapter.enable();
    }


    /**
     * Stores the goal and sends it at once. onConnected sends the stored goal again after every
     * connection.
     */
    public void setActivityGoal(BriratecActivityGoal goal){
        currentGoal = goal;
        sendActivityGoal();
    }

    /**
     * Returns false without calling the wrapper when no goal was set.
     */
    private boolean sendActivityGoal() {
        return (currentGoal != null && PeripheralManagerWrapper.setActivityGoal(currentGoal));
    }

    /**
     * Stores the group as an array, sends it now and again on each onConnected.
     */
    public void setMilestones(BriratecMilestoneGroup milestoneGoals){
        Log.d(TAG, "Setting Milestones");
        milestones = milestoneGoals.toArray();
        sendMilestones();
    }


    /**
     * A null or empty array returns false without calling the wrapper. The array length is passed
     * as the count.
     */
    private boolean sendMilestones() {
        boolean success = false;
        if(milestones != null && milestones.length != 0) {
            success = PeripheralManagerWrapper.setMilestones(milestones, milestones.length);
        }
        return success;
    }

    public void updateUser(BriratecUserProfile newUser){
        Log.i(TAG, "updating user to " + newUser.toString());
        PeripheralManagerWrapper.updateUser(newUser);
    }

    /**
     * Sends null for schedule and expire. The type goes to the wrapper as its ordinal, for example
     * 3 for BRIRATEC_NOTIFICATION_TYPE_SMS_MESSAGE.
     */
    public void addNotification(int id, NotificationType type, String message, String title){

        Log.i(TAG, "NOTIFICATION: type " + type);
        PeripheralManagerWrapper.addNotification(id, type.ordinal(), message, title, null, null);
    }

    public void addNotification(int id, NotificationType type, String message, String title, BriratecDateTime schedule, BriratecDateTime expire){
        Log.i(TAG, "NOTIFICATION: type " + type + " schedule " + schedule + " expire " + expire);
        PeripheralManagerWrapper.addNotification(id, type.ordinal(), message, title, schedule, expire);
    }

    /**
     * Joins the choices with '|' and no trailing separator. {"Yes","No","Maybe"} becomes
     * "Yes|No|Maybe", one choice has no separator, and an empty array gives "". Nothing escapes a
     * '|' inside a choice.
     */
    public void addSurvey(int surveyID, String question, String[] choices, BriratecDateTime schedule, BriratecDateTime expire){
        Log.v(TAG, "processing survey " + surveyID);

        StringBuilder sb = new StringBuilder(32);
        for(int i = 0; i < choices.length; i++){
            sb.append(choices[i]);
            if(i != choices.length - 1){
                final char PIPE_DELIMITER = '|';
                sb.append(PIPE_DELIMITER);
            }
        }

        PeripheralManagerWrapper.addSurvey(surveyID, question, sb.toString(), schedule, expire);
    }

    /**
     * Stores the data, as the three-argument connect does, so a later state 5 with shouldPair
     * reuses it. It then starts registration now.
     */
    public void beginRegistration(BriratecActivityData briratecActivityData){
        Log.d(TAG, "beginRegistration called externally");
        startingActivityData = briratecActivityData;
        PeripheralManagerWrapper.beginRegistration(startingActivityData);
    }

    /**
     * Same as the five-argument addSurvey, with no schedule or expiry.
     */
    public void addSurvey(int surveyID, String question, String[] choices){
        addSurvey(surveyID, question, choices, null, null);
    }

    @Override
    public void updateDeviceInfo(DeviceInfo info) {
        if(info != null) {
            this.connectedDeviceInfo = info;
            Log.d(TAG, "Device Info user id: " + info.getUserID() + " FW: " + info.getMcuSW());
            listener.deviceInfoUpdated(info);
        } else {
            Log.i(TAG, "Received null device info");
        }
    }

    @Override
    public void infoAvailable() {
        listener.infoAvailable();
    }

    @Override
    public void updateDeviceSleepLogs(BriratecSleepActivityLog[] sleepLogs){
        if(listener != null)
            listener.updateDeviceSleepLogs(sleepLogs);
    }

    @Override
    public void activityUpdated(BriratecActivityData activity) {
        listener.activityUpdated(activity);
    }

    @Override
    public void authDeviceWithServer(String deviceAuthString) {
        listener.authDeviceWithServer(deviceAuthString);
    }

    @Override
    public void deviceStateUpdated(int state) {
        Log.i(TAG, "BTSTATE device state updated to "  + Peripheral.getStateName(state));
        listener.deviceStateUpdated(state);
        if(state == 5) {
            if(shouldPair) {
                Log.d(TAG, "Beginning registration from detecting not authorized");
                PeripheralManagerWrapper.beginRegistration(startingActivityData);
            }
            onConnected();
        } else if (state == 3) {
            onConnected();
        } else if(state == 4) {
            onConnected();
        } else if(state == 6) {
            onConnected();
        }
    }

    /**
     * Called once the SDK reports the device connected.
     * Ends the connection attempt and sends the current activity goal and milestones.
     */
    private void onConnected() {
        Log.i(TAG, "SDK connected");
        LoggingManager.logEvent(LOGEVENT.BT_CONNECTION_SUCCESS, params);
        HashMap<String, String> newParams = new HashMap<String, String>(params);
        newParams.put("Result", "Success");
        LoggingManager.logEvent(LOGEVENT.BT_CONNECTION_ATTEMPT_RESULT, newParams);
        // Read before isConnected is set, so packets sent after connecting use the device's write
        // type.
        cpVersion = PeripheralManagerWrapper.getDeviceCPVersion();
        isConnected = true;
        // Cancels the soft timer and any scheduled reconnect, which ends the timed attempt.
        endConnectionAttempt();
        listener.onConnected();
        // Sends the goal and milestones stored by earlier setter calls. Either step is skipped if
        // nothing was set.
        sendActivityGoal();
        sendMilestones();
    }

    /**
     * Resets the attempt so the next connect records a new start time and logging session. It
     * cancels both timers and clears isSearching.
     */
    private void endConnectionAttempt() {
        Log.d(TAG, "Ending client connect attempt");
        connectionStarted = false;
        connectionStartedTime = -1;
        bluetoothHandler.removeCallbacks(connectionTimeoutSoft);
        bluetoothHandler.removeCallbacks(scheduledReconnect);
        stopSearching();
        LoggingManager.logSessionEnd(LoggingManager.LOGSESSION.CONNECTION);
    }

    @Override
    public void OTAUpdateProgress(double progress) {
        listener.OTAProgressUpdate(progress);
    }

    @Override
    public void OTAUpdateCompleted() {
        Log.i(TAG, "OTADBG OTA update complete");
        listener.OTACompleted();
        setUpdating(false);
    }

    /**
     * The int code becomes a BriratecErrorCode by ordinal before it goes to the listener. Log
     * writing is then turned off.
     */
    @Override
    public void OTAUpdateFailed(int briratecErrorCode) {
        listener.OTAUpdateFailed(BriratecErrorCode.fromInt(briratecErrorCode));
        setUpdating(false);
    }

    @Override
    public void deviceSleepModeChanged(int newState) {
        SleepTrackingState state = SleepTrackingState.values()[newState];
        Log.d(TAG, "Sleepmode changed to " + state);
        listener.deviceSleepModeChanged(state);
    }

    @Override
    public void testUpdateDuration(double seconds) {
        listener.testUpdateDuration(seconds);
    }

    @Override
    public void updateActivityTotals(BriratecActivityTotal[] totals) {
        listener.updateActivityTotals(totals);
    }

    @Override
    public void updateActivityMinutes(BriratecActivityMinutes[] minutes) {
        listener.updateActivityMinutes(minutes);
    }

    @Override
    public void testUpdateElapsed(double seconds) {
        listener.testUpdateElapsed(seconds);
    }

    @Override
    public void testUpdateProgress(int curFile, int numFiles, int curTest, int numTests, int fileSize) {
        listener.testUpdateProgress(curFile, numFiles, curTest, numTests, fileSize);
    }

    @Override
    public void testUpdateStatus(String status) {
        listener.testUpdateStatus(status);
    }

    @Override
    public void testUpdatePass(int passed) {
        listener.testUpdatePass(passed);
    }

    @Override
    public void testUpdateFail(int failed) {
        listener.testUpdateFail(failed);
    }

    @Override
    public void testEnded() {
        listener.testEnded();
    }

    /**
     * Same ordinal mapping as deviceSleepModeChanged, applied to the wrapper's current value.
     */
    public SleepTrackingState getSleepTrackingState() {
        int sleepState = PeripheralManagerWrapper.getSleepTrackingState();
        return SleepTrackingState.values()[sleepState];
    }


    /**
     * Reconnects to the last peripheral with the current shouldPair. It is posted 30 s after a
     * failed attempt, or 100 ms after a failed connection-state change. connect,
     * endConnectionAttempt and removeUser(true) cancel it. With no stored peripheral, connect only
     * logs an error.
     */
    private final Runnable scheduledReconnect = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Executing scheduled reconnect");
            connect(lastConnectedPeripheral, shouldPair);
        }
    };






    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void sdkError(final int error, final String method) {
        listener.sdkError(BriratecErrorCode.values()[error], method);
    }

    public boolean enableInteractiveMode(){
        return PeripheralManagerWrapper.enableInteractiveMode();
    }

    public boolean disableInteractiveMode(){
        return PeripheralManagerWrapper.disableInteractiveMode();
    }

    @Override
    public String getApplicationID() {
        Log.i(TAG, "Returning application ID of " + appID);
        return appID;
    }


    @Override
    public void updateCumulativeData(BriratecCumulativeActivityData[] data) {
        listener.updateCumulativeData(data);
    }

    @Override
    public void updateCumulativeDays(BriratecCumulativeActivityDay[] days) {
        Log.d(TAG, "DVCDTA received " + days.length + " cumulative days");
        listener.updateCumulativeDays(days);
    }

    @Override
    public void receivedSurveyAnswer(int surveyID, int choiceIndex, String answer) {
        Log.d(TAG, "PM received survey callback");
        listener.receivedSurveyAnswer(surveyID, choiceIndex, answer);
    }

    /**
     * Ordinal order must match the ints the wrapper sends. For example, fromInt(1) gives SENT.
     */
    public enum NotificationState {
        BRIRATEC_NOTIFICATION_STATE_PENDING,
        BRIRATEC_NOTIFICATION_STATE_SENT,
        BRIRATEC_NOTIFICATION_STATE_VIEWED,
        BRIRATEC_NOTIFICATION_STATE_EXPIRED;

        static NotificationState fromInt(int i) {
            return values()[i];
        }
    }

    @Override
    public void notificationStateChanged(int notificationId, int state) {

        NotificationState notificationState = NotificationState.fromInt(state);
        listener.notificationStateChanged(notificationId, notificationState);
    }

    @Override
    public void surveyStateChanged(int surveyId, int state) {
        NotificationState notificationState = NotificationState.fromInt(state);
        listener.surveyStateChanged(surveyId, notificationState);
    }
    public boolean isUpdating(){return updating;}

    @Override
    public void receivedMusicCommand(int command) {
        BriratecMusicCommand theCommand = BriratecMusicCommand.values()[command];
        Log.d(TAG, "Received music command " + theCommand);
        Intent i = new Intent(MUSIC_SERVICE_INTENT);

        switch(theCommand){
            case BRIRATEC_MUSIC_PAUSE:
                i.putExtra("command", "pause");
                break;
            case BRIRATEC_MUSIC_PLAY:
                i.putExtra("command", "play");
                break;
            case BRIRATEC_MUSIC_NEXT_TRACK:
                i.putExtra("command", "next");
                break;
            case BRIRATEC_MUSIC_PREV_TRACK:
                i.putExtra("command", "previous");
                break;
        }
        listener.receivedMusicCommand(i);
    }

    public void musicPlayingStateChanged(boolean isMusicPlaying){
        Log.d(TAG, "musicPlayingStateChanged to " + isMusicPlaying);
        PeripheralManagerWrapper.musicPlayingStateChanged(isMusicPlaying);
    }

    @Override
    public boolean isMusicPlaying(){
        Log.d(TAG, "received music state query, returning" + listener.isMusicPlaying());
        return listener.isMusicPlaying();
    }

    public void setCustomActivity(int activity, int goalPercent){
        PeripheralManagerWrapper.setCustomActivity(activity, goalPercent);
    }

    /**
     * Returns null for a null serial number without calling the wrapper.
     */
    public String getAdvertisingName(String serialNumber){
        return (serialNumber != null) ? PeripheralManagerWrapper.getAdvertisingName(serialNumber) : null;
    }

    //Setter for manual disconnect
    private void setManualDisconnect(boolean state){
        Log.v(TAG, "setting manual disconnect from " + manualDisconnect + " to " + state + ".");
        manualDisconnect = state;
    }

    /**
     * Getter for the last connected peripheral.
     * @return the peripheral object that was last connected (even if it's not connected now!)
     */
    public Peripheral getLastConnectedPeripheral(){
        return lastConnectedPeripheral;
    }

    public boolean isSearching(){
        return isSearching;
    }


    /**
     * Set by the three-argument connect or by beginRegistration, and cleared by removeUser.
     * deviceStateUpdated passes it to beginRegistration on state 5 when shouldPair is true.
     */
    private BriratecActivityData startingActivityData;

    /**
     * Re-posts itself while the time since connectionStartedTime is at most 70 s, and otherwise
     * fails the attempt with stage NOT_SCANNING. For example, with a start at t=0 and 5 s polls,
     * the 70 s poll re-posts and the 75 s poll fails. If the start time is -1, the elapsed value
     * is the epoch time plus one, far above the limit, so it fails at once.
     */
    private final Runnable connectionTimeoutSoft = new Runnable() {
        @Override
        public void run() {

            Log.v(TAG, "Connection time out soft");
            if(connectionStartedTime == -1) {
                Log.e(TAG, "Connection soft timeout fired outside of connection attempt - likely close() called without disconnect");
            }
            if((System.currentTimeMillis() - connectionStartedTime) <= CONNECTION_TIMEOUT_LENGTH) {
                bluetoothHandler.postDelayed(connectionTimeoutSoft, CONNECTION_SOFT_TIMEOUT);
            } else {
                onConnectionFailed("Hard connection timeout");
            }
        }
    };

    /**
     * Runs once per queued scan result and takes one device and RSSI pair under the lock. Only
     * names of exactly 20 characters are recorded. A name target is checked before a code target,
     * and a matching peripheral triggers foundTargetDevice instead of foundDeviceCallback.
     */
    private final Runnable foundDeviceCaller = new Runnable() {
        @Override
        public void run() {
            BluetoothDevice device;
            int rssi;
            synchronized (scannedDevices) {
                // stopScan clears the queues and removes pending posts under this same lock, so
                // each run finds a pair to remove.
                device = scannedDevices.remove();
                rssi = scannedRssis.remove();
            }

            if (device.getName() != null && device.getName().length() == 20) {
                Peripheral p = new Peripheral(device.getName(), device.getAddress(), rssi);
                // Keyed by name, so repeated advertisements from one device keep one entry with
                // the latest RSSI.
                foundPeripherals.put(device.getName(), p);
                Log.v(TAG, "Found Registered Device " + device.getName() + " with strengh " + rssi + " list total " + foundPeripherals.size());

                if(connectionTarget != null && p.getName().equals(connectionTarget)) {
                    connectionTarget = null;
                    listener.foundTargetDevice(p);
                } else if (targetCode != null && p.getCode().equals(targetCode)) {
                    targetCode = null;
                    listener.foundTargetDevice(p);
                } else if(listener != null){
                    listener.foundDeviceCallback();
                }
            }
        }
    };

    /**
     * Fires when the scan time runs out. stopScan is only posted, so the listener receives this
     * onConnectionFailed before endScan's onStopScan. The listener's return value is ignored and
     * no reconnect is scheduled.
     */
    private final Runnable scanStopper = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "scanStopper is stopping scan");
            stopScan();
            listener.onConnectionFailed("Scan time out", ConnectionStage.SCANNING);

        }
    };

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.i(TAG, "onConnectionStateChange");
            // Only a GATT_SUCCESS status goes through the state branches. Any other status, with
            // any new state, takes the failure path below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Gatt State Connected");
                    // Set before discovery, so disconnect() now asks the GATT to disconnect
                    // instead of closing it.
                    isBluetoothConnected = true;
                    tryDiscoveringServices();
                    listener.onConnecting();
                    // From here, a timeout is logged as a service discovery failure.
                    failStage = LOGEVENT.BT_FAIL_SERVICE_DISCOVERY;
                    LoggingManager.logEvent(LOGEVENT.BT_BLUETOOTH_CONNECT, params);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Gatt State Disconnected, manual =  " + manualDisconnect);
                    // Pending outgoing packets are dropped and the send flag released, so the next
                    // connection starts with an empty queue and can begin writing.
                    isConnected = false;
                    isBluetoothConnected = false;
                    listener.onDisconnected();
                    outgoingPacketQueue.clear();
                    isSendingPackets.set(false);
                    PeripheralManagerWrapper.didDisconnect();
                    // Three outcomes. A manual disconnect closes the GATT. Otherwise, without
                    // stopReconnect, it reconnects at once, reusing this GATT object. With
                    // stopReconnect, the flag is consumed and the GATT closed.
                    if (manualDisconnect) {
                        Log.i(TAG, "BTSTATE cashing in manualDisconnect");
                        Crashlytics.getInstance().core.log("Gatt close from manual disconnect");
                        close();
                        setManualDisconnect(false);
                    } else if(!stopReconnect) {
                        Log.d(TAG, "Reconnecting from non-manual disconnect");
                        connect(lastConnectedPeripheral, shouldPair);
                    }
                    else{
                        Log.i(TAG, "BTSTATE cashing in stopReconnect");
                        stopReconnect = false;
                        close();
                    }
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    Log.i(TAG, "Gatt State Connecting");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    Log.i(TAG, "Gatt State Disconnecting");
                } else {
                    Log.i(TAG, "Gatt State Unknown");
                }
            } else {
                // A failed status closes the GATT and reconnects after 100 ms, unless
                // stopReconnect is set while not connected. This path leaves stopReconnect set,
                // unlike the disconnect branch.
                Log.w(TAG, "BLEError: Connection State Change Failed " + status + " with new status " + newState);
                LoggingManager.logEvent(LOGEVENT.BT_FAIL_BLUETOOTH_CONNECT, params);
                // If not connected, close and try again shortly
                if(!isConnected) {
                    close();
                    if (!stopReconnect) {
                        Log.w(TAG, "Reconnecting to last peripheral ");
                        bluetoothHandler.postDelayed(scheduledReconnect, 100);
                    }
                    else{
                        Log.d(TAG, "Connection aborted");
                    }
                }else {
                    // We probably have a dead gatt instance
                    Log.e(TAG, "Connection state change failed while connected! Connect called multiple times?");
                    // When the device-level connection was up, it always closes and reconnects,
                    // whatever stopReconnect says.
                    close();
                    bluetoothHandler.postDelayed(scheduledReconnect, 100);
                }
            }
        }

        //tryDiscoveringServices -> onServicesDiscovered -> setCharacteristicNotification
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Services Discovered Successfully");
                // All listed services are checked, and each one that matches a known service
                // replaces briratecGattService and starts a new characteristicMap. If several
                // match, the last one determines the map.
                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();



                if (characteristicSubscriptionMap == null)
                    characteristicSubscriptionMap = new HashMap<String, Boolean>();

                int foundCharacteristics = 0;

                for (BluetoothGattService gattService : gattServices) {
                    Log.i(TAG, "service UUID: " + gattService.getUuid().toString());
                    if (BriratecGattAttributes.BriratecGattService.getBriratecGattServiceFromUuid(gattService.getUuid().toString()) != null) {
                        briratecGattService = BriratecGattAttributes.BriratecGattService.getBriratecGattServiceFromUuid(gattService.getUuid().toString());
                        characteristicMap = new HashMap<BriratecGattAttributes.BriratecGattCharacteristic, BluetoothGattCharacteristic>();
                        Log.i(TAG, briratecGattService.name() + " service was found.");

                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            String uuid = gattCharacteristic.getUuid().toString();
                            BriratecGattAttributes.BriratecGattCharacteristic characteristic = briratecGattService.getCharacteristicFromUuid(uuid);
                            if (characteristic != null) {
                                characteristicMap.put(characteristic, gattCharacteristic);
                                // The UUID is recorded as not yet subscribed. The notification
                                // chain below uses characteristicMap, not this map.
                                characteristicSubscriptionMap.put(uuid, false);
                                Log.i("INFO", "Found " + characteristic.name());
                                foundCharacteristics++;
                            }
                        }
                    }
                }
                // With enough characteristics, the notification chain starts at TX index 0.
                // Otherwise discovery is retried, which also restarts the soft timer, so repeated
                // shortfalls end at the hard limit.
                if (foundCharacteristics >= briratecGattService.getExpectedCharacteristicCount()) {

                    // Characteristics have been found. Now have to set the notification so we are notified about changes
                    // on the requested characteristics
                    Log.i(TAG, "setting up characteristic notification " + briratecGattService.getTxCharacteristics()[0].getUuid());
                    failStage = LOGEVENT.BT_FAIL_DESCRIPTOR_WRITE;
                    LoggingManager.logEvent(LOGEVENT.BT_SERVICES_DISCOVERED, params);
                    lastNotifiedCharacteristic = 0;
                    // Only the first TX characteristic is requested here. onDescriptorWrite
                    // requests each following one after the previous write completes, because the
                    // chain needs one descriptor write at a time.
                    setCharacteristicNotification(characteristicMap
                        .get(briratecGattService.getTxCharacteristics()[lastNotifiedCharacteristic]), true);

                } else {
                    Log.e(TAG, String.format("%d characteristics expected, %d found", briratecGattService.getExpectedCharacteristicCount(), foundCharacteristics));
                    // try again
                    // if it fails again, this error will be picked up and the connection
                    // will result in a call to onConnectionFailed()
                    tryDiscoveringServices();
                }
            } else {
                // Only logs. The soft timer and hard limit end the attempt.
                Log.e(TAG, "BLEError: Service Discovery failed with status " + status);
                LoggingManager.logEvent(LOGEVENT.BT_FAIL_SERVICE_DISCOVERY, params);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.i(TAG, "onCharacteristicRead");
        }


        //Callback implementations necessary for posting and receiving data to/from peripheral
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Builds the 22-byte packet the wrapper expects: the 2-byte characteristic id, then up
            // to 20 payload bytes, zero-filled. A 16-byte notification fills bytes 2 to 17 and
            // zeroes 18 to 21, and a longer one is cut to 20.
            byte[] receivedPacket = characteristic.getValue();
            if (receivedPacket == null) {
                Log.e(TAG, "onCharacteristicChanged: received null packet");
                return;
            }


            String id = characteristic.getUuid().toString();

            BriratecGattAttributes.BriratecGattCharacteristic briratecGattCharacteristic = briratecGattService.getCharacteristicFromUuid(id);
            byte[] UUID = briratecGattCharacteristic.getByteCharacteristicId();

            Log.i(TAG, "onCharacteristicChanged: " + briratecGattCharacteristic.name());

            System.arraycopy(UUID, 0, toSDKPacketWithUUID, 0, 2);
            int payloadLength = Math.min(receivedPacket.length, 20);
            if (receivedPacket.length != 20) {
                Log.w(TAG, "onCharacteristicChanged: unexpected packet length " + receivedPacket.length);
            }
            System.arraycopy(receivedPacket, 0, toSDKPacketWithUUID, 2, payloadLength);
            // Zeroing clears bytes left from an earlier, longer packet, since the same buffer is
            // reused.
            Arrays.fill(toSDKPacketWithUUID, 2 + payloadLength, 22, (byte) 0);
            Log.d(TAG, PeripheralManagerWrapper.printByteArray(toSDKPacketWithUUID));

            PeripheralManagerWrapper.receivedPacket(toSDKPacketWithUUID, 22);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            Log.i(TAG, "onCharacteristicWrite with status " + status);
            // Clears the flag and then tries to claim it again for the next packet. The
            // compareAndSet keeps this from racing a queuePacket call that claimed it in between.
            // The write status is not checked.
            isSendingPackets.set(false);
            // send the next queued packet, if any
            if(!outgoingPacketQueue.isEmpty() && isSendingPackets.compareAndSet(false, true) ) {
                Log.i(TAG, "Continuing: Outgoing Packet Queue Size " + outgoingPacketQueue.size());
                sendBLEPacket(outgoingPacketQueue.remove());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite: last notified characteristic " + lastNotifiedCharacteristic);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Notification set for " + descriptor.getCharacteristic().getUuid());
                lastNotifiedCharacteristic++;
                if(lastNotifiedCharacteristic < briratecGattService.getTxCharacteristics().length) {
                    setCharacteristicNotification(characteristicMap
                            .get(briratecGattService.getTxCharacteristics()[lastNotifiedCharacteristic]), true);
                } else if (lastNotifiedCharacteristic == briratecGattService.getTxCharacteristics().length) {
                    // If the service has no mapped DB characteristic, the index is still advanced,
                    // so didConnect follows at once.
                    if (characteristicMap.containsKey(briratecGattService.getDbCharacteristic()) &&
                            characteristicMap.get(briratecGattService.getDbCharacteristic()) != null) {
                        setCharacteristicNotification(characteristicMap
                                .get(briratecGattService.getDbCharacteristic()), true);
                    }
                    lastNotifiedCharacteristic++;
                }

                if(lastNotifiedCharacteristic == briratecGattService.getTxCharacteristics().length + 1) {
                    failStage = LOGEVENT.BT_FAIL_SDK_CONNECT;
                    // The wrapper gets the service as its ordinal. The soft timer now polls every
                    // 10 s until deviceStateUpdated runs onConnected, which cancels it.
                    PeripheralManagerWrapper.didConnect(briratecGattService.ordinal());
                    bluetoothHandler.removeCallbacks(connectionTimeoutSoft);
                    bluetoothHandler.postDelayed(connectionTimeoutSoft, CONNECTION_SDK_CONNECT_TIMEOUT);
                }
            } else {
                // A failed descriptor write only logs. The chain stops, and the attempt ends
                // through the timer.
                Log.w(TAG, "BLEError: Descriptor write Unsuccessful with " + status);
                LoggingManager.logEvent(LOGEVENT.BT_FAIL_DESCRIPTOR_WRITE, params);
            }
        }
    };

    // Device scan callback.
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    // Queues the result under the lock and posts one foundDeviceCaller per result,
                    // so posts and queue entries stay equal in number and processing happens on
                    // the handler thread.
                    synchronized (scannedDevices) {
                        scannedDevices.add(device);
                        scannedRssis.add(rssi);
                        bluetoothHandler.post(foundDeviceCaller);
                    }
                }
            };

    /**
     * Receives everything this class forwards, mostly on the handler thread or on whatever thread
     * the wrapper or GATT callbacks use.
     */
    public interface PeripheralManagerListener {
        void OTACompleted();
        void OTAProgressUpdate(double progress);
        void OTAUpdateFailed(BriratecErrorCode errorCode);
        void deviceSleepModeChanged(SleepTrackingState state);
        void deviceStateUpdated(int state);
        void infoAvailable();
        void authDeviceWithServer(String s);
        void activityUpdated(BriratecActivityData data);
        void deviceInfoUpdated(DeviceInfo info);
        void testUpdateProgress(int curFile, int numFiles, int curTest, int numTests, int fileSize);
        void testUpdateDuration(double seconds);
        void updateActivityTotals(BriratecActivityTotal[] totals);
        void updateActivityMinutes(BriratecActivityMinutes[] minutes);
        void testUpdateElapsed(double seconds);
        void testUpdateStatus(String status);
        void testUpdatePass(int passed);
        void testUpdateFail(int failed);
        void testEnded();
        void updateDeviceSleepLogs(BriratecSleepActivityLog[] sleepLogs);
        void sdkError(BriratecErrorCode error, String method);
        void sendPedoStateLogsToAn(BriratecPedometerStateLog[] logs, long timeLogsReceived);
        void updateCumulativeDays(BriratecCumulativeActivityDay[] days);
        void updateCumulativeData(BriratecCumulativeActivityData[] data);
        void receivedSurveyAnswer(int surveyID, int choice, String answer);
        void notificationStateChanged(int notificationID, NotificationState state);
        void surveyStateChanged(int surveyId, NotificationState state);
        void receivedMusicCommand(Intent i);
        boolean isMusicPlaying();
        void receivedPacket();
        void onConnected();
        void onConnecting();
        void onSearching();
        /**
         * endScan is the only caller here and always passes false.
         */
        void onStopScan(boolean disconnectTimeout);
        void onDisconnected();
        void sendMessageLogsToAn(MessageLog[] messageLogs, long timeReceived);
        void onCharacteristicDiscoveryFailure(int error);
        void didSaveAlarmsToPeripheral(boolean success, long[] alarms);
        /**
         * Returning true cancels the 30 s reconnect in onConnectionFailed. The value is ignored
         * when scanStopper calls this method.
         */
        boolean onConnectionFailed(String reason, ConnectionStage connectionStage);
        void foundDeviceCallback();
        void reportError(BriratecErrorDescription reason);
        void operationStatusChanged(BriratecOperationStatus operationStatus);
        void scanTimeLeft(int scanSecsLeft);
        void foundTargetDevice(Peripheral p);
        void didRetrieveBriratecFiles(BriratecFile.FileType fileType, BriratecFile[] files);
    }

    /**
     * Package-private test hook, installed through setTester.
     */
    interface PeripheralManagerTester {
        void onDeleteCumulativeActivityDataList(BriratecDateTime[] datetimes);
    }

    /**
     * Ordinal order must match the wrapper's sleep state ints, 0 to 4.
     */
    public enum SleepTrackingState {
        BRIRATEC_SLEEP_TRACKING_UNKNOWN,
        BRIRATEC_SLEEP_TRACKING_UNSUPPORTED,
        BRIRATEC_SLEEP_TRACKING_UNAUTHORIZED,
        BRIRATEC_SLEEP_TRACKING_ON,
        BRIRATEC_SLEEP_TRACKING_OFF
    }

    /**
     * Sent to the wrapper as its ordinal. BRIRATEC_NOTIFICATION_TYPE_SIZE is the last ordinal, 5.
     */
    public enum NotificationType {
        BRIRATEC_NOTIFICATION_TYPE_GENERAL,
        BRIRATEC_NOTIFICATION_TYPE_INCOMING_CALL,
        BRIRATEC_NOTIFICATION_TYPE_MISSED_CALL,
        BRIRATEC_NOTIFICATION_TYPE_SMS_MESSAGE,
        BRIRATEC_NOTIFICATION_TYPE_MEETING,
        BRIRATEC_NOTIFICATION_TYPE_SIZE
    }

    /**
     * Ordinal order must match the wrapper's status ints. fromInt, like the values()[i] calls
     * elsewhere, throws ArrayIndexOutOfBoundsException for any int outside 0 to 9.
     */
    public enum BriratecErrorCode {
        BRIRATEC_OK,
        BRIRATEC_ERROR,
        BRIRATEC_ERROR_BUSY,
        BRIRATEC_ERROR_NOT_EMPTY,
        BRIRATEC_ERROR_UNSUPPORTED,
        BRIRATEC_ERROR_UNAUTHORIZED,
        BRIRATEC_ERROR_LOW_POWER,
        BRIRATEC_ERROR_FILE_TOO_LARGE,
        BRIRATEC_ERROR_NO_COMMUNICATION,
        BRIRATEC_ERROR_NO_DEVICE_INFO;

        static BriratecErrorCode fromInt(int i) {
            return values()[i];
        }

    }

    /**
     * Reported to the listener when getVendorID or getManufacturerID receives an id it does not
     * recognise.
     */
    public enum BriratecErrorDescription {
        UNKNOWN_MANUFACTURER,
        UNKNOWN_VENDOR
    }

    /**
     * Ordinal order must match the wrapper's music command ints: 0 play, 1 pause, 2 previous, 3
     * next.
     */
    private enum BriratecMusicCommand {
        BRIRATEC_MUSIC_PLAY,
        BRIRATEC_MUSIC_PAUSE,
        BRIRATEC_MUSIC_PREV_TRACK,
        BRIRATEC_MUSIC_NEXT_TRACK
    }

    // These calls go to the SDK to ask about device state
    // everything is a simple pass-through except for the vendor id and manufacturer id,
    // These have to get picked up from the SDK as an int and translated to an enum here
    public boolean isPowered() { return PeripheralManagerWrapper.isPowered(); }
    /**
     * Logs the wrapper's result before returning it.
     */
    public boolean checkForNewData() {boolean result = PeripheralManagerWrapper.checkForNewData(); Log.d(TAG, "checkForNewData returned with result " + result); return result;}

    public void crash(){PeripheralManagerWrapper.crash();}


    public BriratecOperationStatus getOperationStatus() {
        BriratecOperationStatus status =  PeripheralManagerWrapper.getOperationStatus();
        Log.d(TAG, "returning operation status of " + status);
        return status;
    }

    /**
     * Ids -1, 0 to 5 and 65535 each map to a fixed vendor constant. Any other id, for example 6,
     * calls listener.reportError with UNKNOWN_VENDOR and returns VENDOR_UNKNOWN.
     */
    public Peripheral.BriratecVendor getVendorID() {
        int id = PeripheralManagerWrapper.getVendorID();
        Log.d(TAG, "received vendor id " + id);
        Peripheral.BriratecVendor s;
        switch(id) {
            case -1:
                s = Peripheral.BriratecVendor.VENDOR_UNKNOWN;
                break;
            case 0:
                s = Peripheral.BriratecVendor.VENDOR_BRIRATEC;
                break;
            case 1:
                s = Peripheral.BriratecVendor.VENDOR_SBW;
                break;
            case 2:
                s = Peripheral.BriratecVendor.VENDOR_ACER;
                break;
            case 3:
                s = Peripheral.BriratecVendor.VENDOR_TOFASCO;
                break;
            case 4:
                s = Peripheral.BriratecVendor.VENDOR_WALGREENS;
                break;
            case 5:
                s = Peripheral.BriratecVendor.VENDOR_ACTIV;
                break;
            case 65535:
                s = Peripheral.BriratecVendor.VENDOR_NONE;
                break;
            default:
                listener.reportError(BriratecErrorDescription.UNKNOWN_VENDOR);
                s = Peripheral.BriratecVendor.VENDOR_UNKNOWN;
                break;
        }

        return s;
    }

    /**
     * Ids -1, 0 and 255 map directly. Any other id reports UNKNOWN_MANUFACTURER to the listener
     * and returns MANUFACTURER_UNKNOWN.
     */
    public Peripheral.BriratecManufacturer getManufacturerID() {
        int id = PeripheralManagerWrapper.getManufacturerID();
        Log.d(TAG, "received manufacturer id " + id);
        Peripheral.BriratecManufacturer s;
        switch(id) {
            case -1:
                s = Peripheral.BriratecManufacturer.MANUFACTURER_UNKNOWN;
                break;
            case 0:
                s = Peripheral.BriratecManufacturer.MANUFACTURER_YF;
                break;
            case 255:
                s = Peripheral.BriratecManufacturer.MANUFACTURER_NONE;
                break;
            default:
                listener.reportError(BriratecErrorDescription.UNKNOWN_MANUFACTURER);
                s = Peripheral.BriratecManufacturer.MANUFACTURER_UNKNOWN;
                break;
        }

        return s;
    }


    public void resyncTime(){
        Log.d(TAG, "Resync time on device");
        PeripheralManagerWrapper.resyncTime();
    }



    @Override
    public void busyStatusChanged(int cpStatus, int devStatus, long secondsBusy) {
        Log.d(TAG, "CP busy " + cpStatus + ", " + devStatus + "for " + secondsBusy + " seconds.");
        Log.i(TAG, "stuck CP busy, disconnecting to retry");
        // disconnect without the manual flag so the connection is retried
        disconnect(false);
    }


    public BriratecErrorCode flushMessageLog(){

        int statusInt = PeripheralManagerWrapper.flushMessageLog();
        // The wrapper status becomes a BriratecErrorCode by ordinal.
        BriratecErrorCode code = BriratecErrorCode.values()[statusInt];
        Log.d(TAG, "Flushed message log with result " + code);
        return code;
    }
    public BriratecErrorCode setVibratingAlarms(BriratecAlarm[] alarms, int numberOfSnoozeCycles, int numberOfvibrationsDuringTrigger, int vibrationDurationInSeconds ){

        int codeInt;

            Log.d(TAG, "Setting " + alarms.length + " alarms");
            for(BriratecAlarm a : alarms)
                Log.v(TAG, "Alarm: " + a.datetime.toString());

            // The alarm count comes from the array length. The wrapper status becomes a
            // BriratecErrorCode by ordinal.
            codeInt = PeripheralManagerWrapper.setVibratingAlarms(alarms, numberOfSnoozeCycles, numberOfvibrationsDuringTrigger, vibrationDurationInSeconds, alarms.length);


        return BriratecErrorCode.values()[codeInt];
    }


    public BriratecErrorCode formatDevice() {
        // The wrapper's deleteAll status becomes a BriratecErrorCode through fromInt.
        return BriratecErrorCode.fromInt(PeripheralManagerWrapper.deleteAll());
    }

    public boolean checkBattery() {
        return PeripheralManagerWrapper.checkBattery();
    }
    public void resendData() {
        Log.d(TAG, "Resending data");
        PeripheralManagerWrapper.resendData();
    }

    void setTester(PeripheralManagerTester tester) {
        this.tester = tester;
    }

    // invokes the hidden BluetoothGatt.refresh() to clear the cached services of the device
    private boolean refreshDeviceServicesCache(BluetoothGatt gatt) {
        // Any failure to find or call the refresh method is logged and yields false. The caller
        // ignores the result either way.
        boolean result = false;
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                result = (Boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return result;
    }



    @Override
    public void didSaveAlarmsToPeripheral(boolean success, long[] userAlarmEpoch) {
        // Forwards first, then logs the success flag and each epoch value, all only when a
        // listener is set.
        if(listener != null) {
            listener.didSaveAlarmsToPeripheral(success, userAlarmEpoch);
            StringBuilder sb = new StringBuilder();
            sb.append("didSaveAlarms: ").append(success).append(" [");
            for(long epochTime : userAlarmEpoch) {
                sb.append(epochTime).append(" ");
            }
            sb.append("]");
            Log.d(TAG, sb.toString());
        }
    }


    @Override
    public void writeLogs(String message, boolean finalWrite) {
        Log.d(TAG, "Received SDK logging chunk with finalWrite " + finalWrite);
        Log.i(TAG, "SDK Chunk Start: \n" + message + "SDK Chunk End");
    }

    @Override
    public void didRetrievePedometerStateLogs(BriratecPedometerStateLog[] plogs) {
        if(listener != null) {
            listener.sendPedoStateLogsToAn(plogs, System.currentTimeMillis());
        }
    }

    @Override
    public void didRetrieveMessageLogs(MessageLog[] logs) {
        if(listener != null) {
            listener.sendMessageLogsToAn(logs, System.currentTimeMillis());
        }
    }

    @Override
    public void didRetrieveBriratecFiles(BriratecFile.FileType fileType, BriratecFile[] files) {
        listener.didRetrieveBriratecFiles(fileType, files);
    }

    /**
     * Turns the wrapper's log writing on or off. setUpdating calls it when an update starts or
     * ends.
     */
    public void setLogWrite(boolean writeLogs){
        Log.i(TAG, "Setting SDK logging to " + writeLogs);
        PeripheralManagerWrapper.setLogWrite(writeLogs);
    }

    /**
     * Only a change of value reaches the wrapper, so repeated calls with the same value do
     * nothing.
     */
    private void setUpdating(boolean updating){
        if(this.updating != updating){
            setLogWrite(updating);
            this.updating = updating;
        }
    }

    @Override
    public void operationStatusChanged(BriratecOperationStatus status) {
        Log.i(TAG, "Device operation status changed to " + status);
        listener.operationStatusChanged(status);
    }
}
