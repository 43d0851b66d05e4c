/*
 * Runs a multi-step device pairing and firmware-update flow inside one fragment, showing exactly
 * one PairingView at a time in a bare container. Each step view calls back through OnPairingAction
 * to move forward or back through the views' getNextView and getBackView, or to ask for a scan,
 * connection, registration or deregistration. The fragment turns those requests into Message codes
 * sent to the activity's background service. The activity reports results through the public
 * callbacks here, and the fragment passes each one on only when the current view implements the
 * matching listener interface. Shared state ties the steps together: the selected peripheral, the
 * cradle state used when a device reports it is already authorized, and a 60-second timeout for
 * the firmware check.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecAlertDialog;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputAdditionalDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.BackableFragment;
import com.briratec.app.android.pairing.band.BandUpdatingView;
import com.briratec.app.android.pairing.fusion.FusionUpdatingView;
import com.briratec.app.android.pairing.play.PlayUpdatingView;
import com.briratec.app.android.pairing.touch.TouchUpdatingView;
import com.briratec.app.android.pairing.walgreens.WalgreensUpdatingView;
import com.briratec.app.util.BluetoothUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.MiscUtil;
import com.briratec.app.util.NetworkUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.Peripheral;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.datatypes.ConnectionStage;

import java.util.ArrayList;

/**
 * Both onActivityCreated and fromTileNavigation read getArguments without a null check, so the
 * fragment must be created with an arguments Bundle.
 */
public class PairingFragment extends Fragment implements BackableFragment, PairingView.OnPairingAction {
    public static final String FRAGMENT_TAG = "fragment_PAIRING";

    public static final String BUNDLE_DEGREGISTER_SUCCESS = "bundle_deregister_success";
    /**
     * When true, the fragment skips device selection and opens straight into the updating view for
     * the peripheral stored under BUNDLE_CONNECTED_PERIPHERAL.
     */
    public static final String BUNDLE_FIRMWARE_UPDATE = "bundle_firmware_update";
    /**
     * Must hold a Serializable Peripheral whenever BUNDLE_FIRMWARE_UPDATE is true, because
     * initUpdateView calls getName on it at once.
     */
    public static final String BUNDLE_CONNECTED_PERIPHERAL = "bundle_connected_peripheral";
    public static final String BUNDLE_FROM_TILE = "bundle_from_tile";
    public static final String BUNDLE_BATTERY_PERCENT = "bundle_battery_percent";

    /**
     * Created in onActivityCreated and null before then, which is why onDeviceChanged checks it.
     * It holds both the list of nearby peripherals and the device kind chosen by the current step.
     */
    private PeripheralAdapter peripheralAdapter;
    /**
     * Shown while a deregistration or Bluetooth reset is running. onDeviceDeregisteredFromServer
     * and onBluetoothResetFinished dismiss it.
     */
    private BriratecProgressDialog progressDialog;
    /**
     * Read only by waitForDeviceInfo: once true, a firmware-check timeout no longer shows the
     * missing-callback error.
     */
    private boolean deviceInfoReceived = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment.
     * searchUpdates posts the timeout on it, and onInstallReady removes it again.
     */
    private final Handler mTimeoutHandler = new Handler();

    private boolean cameFromPairing;
    /**
     * True while a decision about an already-authorized device is on hold because the cradle state
     * is not known yet. setCradleState clears it and runs the decision again.
     */
    private boolean waitingForCradleState = false;
    /**
     * Stays UNKNOWN until setCradleState is first called. The need-cradle dialog sets it back to
     * UNKNOWN so the next attempt waits for a fresh report.
     */
    private CradleState cradleState = CradleState.UNKNOWN;
    /**
     * Set by onDeviceChanged. onConnectionFailed reads it to pick the support address and device
     * name for its error dialog.
     */
    private DeviceType deviceType = null;

    private enum CradleState {
        UNKNOWN,
        CHARGING,
        NOT_CHARGING
    }

    /**
     * Set by a tap in the peripherals dialog, by connectClosestDevice, or from the arguments in
     * update mode. startConnection sends nothing while it is null.
     */
    private Peripheral selectedPeripheral;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is an empty container. Content is added later in onActivityCreated, after the
        // view exists, because switchToView drops views while getView is null.
        return new FrameLayout(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressDialog = new BriratecProgressDialog(getActivity());
        peripheralAdapter = new PeripheralAdapter();
        // Example: arguments with BUNDLE_FIRMWARE_UPDATE true give cameFromPairing false and open
        // initUpdateView. A missing key defaults to false, so cameFromPairing is true and the flow
        // starts at device selection.
        cameFromPairing = !getArguments().getBoolean(BUNDLE_FIRMWARE_UPDATE, false);
        if (!cameFromPairing) {
            initUpdateView();
        } else {
            initFirstView();
        }
    }

    @Override
    public ViewGroup getView() {
        // Narrows the return type to ViewGroup, since the root is always the FrameLayout from
        // onCreateView. This lets callers use removeAllViews, addView and getChildAt without
        // casting.
        return (ViewGroup) super.getView();
    }

    private PairingView getCurrentPairingView() {
        assert getView() != null;
        // Index 0 is the only child, because switchToView removes every view before adding one.
        // With no child this returns null, so the instanceof checks at call sites are false. The
        // assert only states the precondition: with assertions off, a null root fails here with a
        // NullPointerException.
        return (PairingView) getView().getChildAt(0);
    }

    // Switch to a new view
    private void switchToView(View view) {
        // Before the view is created or after it is destroyed, the switch is silently dropped.
        if (getView() != null) {
            getView().removeAllViews();
            getView().addView(view);
        }
    }

    private void initFirstView() {
        // Every later step comes from the current view's getNextView or getBackView, so the order
        // of the steps lives in the views, not in this fragment.
        switchToView(new SelectDeviceGridView(getActivity(), this));
    }

    private void initUpdateView() {
        selectedPeripheral = (Peripheral) getArguments().getSerializable(BUNDLE_CONNECTED_PERIPHERAL);
        // The device resolved from the peripheral's name decides which updating view to show and
        // which firmware file name to install.
        PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(selectedPeripheral.getName());
        peripheralAdapter.setDevice(device);

        // Set up front because the connected peripheral is already known, so waitForDeviceInfo
        // will not report a missing device callback.
        deviceInfoReceived = true;
        // For TOUCH, the vendor check comes before the device-type check. A device matching no
        // case leaves the container empty, and onInstallReady then finds no UpdateProgressListener
        // and shows its error dialog.
        switch (device) {
            case BAND:
                switchToView(new BandUpdatingView(getActivity(), this));
                break;
            case TOUCH:
                if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS) {
                    switchToView(new WalgreensUpdatingView(getActivity(), this));
                } else if (EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.FUSION) {
                    switchToView(new FusionUpdatingView(getActivity(), this));
                } else {
                    switchToView(new TouchUpdatingView(getActivity(), this));
                }
                break;
            case PLAY:
                switchToView(new PlayUpdatingView(getActivity(), this));
                break;
            default:
                break;
        }
        // Start the install if the updater is not already running
        if (!PeripheralManager.getInstance(getActivity()).isUpdating()) {
            // The firmware file name is a string resource chosen by the device, so each device
            // kind installs its own file.
            onInstallReady(getString(device.getFileNameId()));
        }
    }

    private void showPeripheralsDialog() {
        // The dialog lists the nearby peripherals from the shared adapter. A tap only records the
        // choice; the connection starts when the positive button is pressed.
        final BriratecInputAdditionalDialog briratecDialog = new BriratecInputAdditionalDialog(getActivity());
        briratecDialog.setTitle(R.string.PAIRING_SELECT_TEXT);

        View view = View.inflate(getActivity(), R.layout.peripheral_list_view, null);
        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        // The empty view is shown instead of the list while the adapter has no peripherals.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setAdapter(peripheralAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedPeripheral = peripheralAdapter.getItem(position);
                listView.setItemChecked(position, true);
            }
        });

        briratecDialog.setAdditionalContent(view);
        briratecDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                briratecDialog.dismiss();
                // Pressing the positive button with nothing selected just closes the dialog.
                if (selectedPeripheral != null) {
                    startConnection();

                    // If the current view is already the connecting view, do not move to the next view
                    if (!(getCurrentPairingView() instanceof ConnectingView)) {
                        // Passing false skips the network and Bluetooth checks in onNextClicked,
                        // since a connection request has just been sent.
                        onNextClicked(false);
                    }
                }
            }
        });
        briratecDialog.setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the selection means a later startConnection call sends nothing until a
                // new peripheral is chosen.
                briratecDialog.dismiss();
                // reset the selectedPeripheral
                selectedPeripheral = null;
            }
        });
        briratecDialog.show();
    }

    // This is a Peripheral Connection callback, dealing with other status codes
    public void updateStatus(int status) {
        // Only codes 2, 3 and 5 are handled; any other status is ignored.
        switch (status) {
            case 2:
                // The null reason makes onConnectionFailed pass the failure to the current view,
                // with no popup.
                onConnectionFailed(ConnectionStage.NOT_SCANNING, null);
                break;

            case 3:
                if (getCurrentPairingView() instanceof AuthorizationListener
                        // Only handle it here while the view is not yet ready to finish the connection
                        && !((AuthorizationListener) getCurrentPairingView()).isReadyToFinishConnection()) {
                    // While waitingForCradleState is set, repeated code-3 callbacks return early
                    // inside this call, so only one dialog follows one cradle report.
                    determineAlreadyAuthedSolution();
                }
                break;

            case 5:
                // Passed on only to views that handle authorization; for other views it is
                // ignored.
                if (getCurrentPairingView() instanceof AuthorizationListener) {
                    ((AuthorizationListener) getCurrentPairingView()).onNotAuthedState();
                }
                break;
        }
    }

    public void setPeripherals(ArrayList<Peripheral> closePeripherals) {
        // The adapter's count feeds getAdapterState, and its first item is used by
        // connectClosestDevice.
        peripheralAdapter.setPeripherals(closePeripherals);
    }

    public void setCradleState(boolean isCradleAttached) {
        // Each report replaces the previous one.
        cradleState = isCradleAttached ? CradleState.CHARGING : CradleState.NOT_CHARGING;

        // Example: status 3 arrives before any cradle report, so cradleState is UNKNOWN and the
        // flag is set. Later setCradleState(true) stores CHARGING, clears the flag and shows the
        // already-authorized dialog.
        if (waitingForCradleState) {
            waitingForCradleState = false;
            determineAlreadyAuthedSolution();
        }
    }

    /**
     * Decides what to show for a device that says it is already authorized. A known cradle state
     * is needed first: not charging shows the need-cradle dialog, and charging offers to
     * deregister.
     */
    private void determineAlreadyAuthedSolution() {
        // Avoid calling the same method many times in a row
        if (waitingForCradleState) {
            return;
        }

        switch (cradleState) {
            case UNKNOWN:
                // Defers the decision; setCradleState resumes it once the state is known.
                waitingForCradleState = true;
                break;
            case NOT_CHARGING:
                showNeedCradleDialog();
                break;
            case CHARGING:
                showAlreadyAuthorizedDialog();
                break;
        }
    }

    public void onDeviceDeregisteredFromServer(boolean deregisterSuccess) {
        // Advances only if the progress dialog is still up. deregisterDevice shows that dialog, so
        // each request moves the flow at most one view forward.
        if (deregisterSuccess) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

                // If the API endpoint returned a success, switch to the next view
                switchToView(getCurrentPairingView().getNextView());
            }
        } else {
            // On failure the flow stays on the current view and a warning explains why.
            progressDialog.dismiss();

            BriratecInfoDialog infoDialog = new BriratecInfoDialog(getActivity());
            infoDialog.setWarningMode();
            infoDialog.setMessage(R.string.remove_device_error);
            infoDialog.show();
        }
    }

    /**
     * Starts installing the given firmware file if the current view tracks update progress
     *
     * @param pathToFile the firmware file to install
     */
    public void onInstallReady(final String pathToFile) {
        // An install arriving cancels the pending timeout, so waitForDeviceInfo cannot later
        // report that no update was found.
        mTimeoutHandler.removeCallbacks(waitForDeviceInfo);

        // The current view is told that an update exists before the install is started.
        updateFound(true);
        if (getCurrentPairingView() instanceof UpdateProgressListener) {
            ((BriratecMainActivity) getActivity()).onInstall(pathToFile, true);
        } else {
            BriratecInfoDialog.showErrorDialog(getActivity(),
                    R.string.error,
                    "onInstallReady received but we are showing the wrong view",
                    true);
        }
    }

    public void setDeviceInfoReceived(Peripheral.BriratecVendor linkedVendor) {
        // Only the flag is recorded; the vendor argument is not stored.
        deviceInfoReceived = true;
    }

    public void showNeedCradleDialog() {
        // Has only a positive button, so the user's one way out is to disconnect and step back.
        final BriratecInfoDialog briratecInfoDialog = new BriratecInfoDialog(getActivity());
        briratecInfoDialog.setMessage(R.string.already_authed_need_cradle);
        briratecInfoDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                briratecInfoDialog.dismiss();
                ((BriratecMainActivity) getActivity()).disconnect();

                // Without this reset, the next already-authorized report would reuse NOT_CHARGING
                // instead of waiting for a fresh cradle report.
                cradleState = CradleState.UNKNOWN;

                // Pop the fragment back to a place where we can start over.
                onBackClicked();
            }
        });
        briratecInfoDialog.show();
    }

    public void showAlreadyAuthorizedDialog() {
        // The negative button disconnects and steps back. The positive button deregisters the
        // device and steps back.
        final BriratecInfoDialog briratecInfoDialog = new BriratecInfoDialog(getActivity());
        briratecInfoDialog.setMessage(R.string.already_authed_message);
        briratecInfoDialog.setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                briratecInfoDialog.dismiss();
                ((BriratecMainActivity) getActivity()).disconnect();
                onBackClicked();
            }
        });
        briratecInfoDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                briratecInfoDialog.dismiss();
                // deregisterDevice sends the request and shows the progress dialog before
                // onBackClicked changes the view. When the success callback arrives, it advances
                // from whichever view is current at that time.
                deregisterDevice();
                onBackClicked();
            }
        });
        briratecInfoDialog.show();
    }

    public void onBluetoothResetFinished() {
        // Makes the dialog cancelable again, undoing showConnectionFailedPopup, before it is
        // dismissed.
        progressDialog.setCancelable(true);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showConnectionFailedPopup(int reasonErrorId) {
        // Needs the adapter's device to be set, through onDeviceChanged or initUpdateView, because
        // getNameId is called on it directly.
        int deviceResId = peripheralAdapter.getDevice().getNameId();

        final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
        dialog.setOptionalMode();
        // Only in debug mode does the message also name the reason for the failure.
        if (!BriratecApplication.DEBUG_MODE) {
            dialog.setMessage(R.string.PAIRING_TIMEOUT_CONNECT_MESSAGE_BAND, getString(deviceResId));
        } else {
            dialog.setMessage(R.string.error_request_bluetooth_restart_with_reason, getString(deviceResId), getString(reasonErrorId));
        }
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Once we tell the user we're gonna restart BT, we can't let them interact with the rest of the app
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Message code 1080 goes to the background service. onBluetoothResetFinished is
                // the method here that makes the progress dialog cancelable again and dismisses
                // it.
                Message msg = Message.obtain();
                msg.what = 1080;
                // The activity may have gone while the dialog was open, so the message is sent
                // only when it is still attached.
                if (getActivity() != null) {
                    ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
                }
            }
        });
        dialog.show();
    }

    /*-----------------------------------------------
     * OnPairingAction callbacks
     ------------------------------------------------*/

    /**
     * Called when next button is called from one of the Views
     *
     * @param checksConnection True if we want to ensure connected to internet and bluetooth
     */
    @Override
    public void onNextClicked(boolean checksConnection) {
        // The network is checked before Bluetooth, and the view advances only if both pass.
        // Example: offline with Bluetooth on shows only the offline warning and stays on the same
        // step.
        if (checksConnection) {
            if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                BriratecInfoDialog warningDialog = new BriratecInfoDialog(getActivity());
                warningDialog.setWarningMode();
                warningDialog.setMessage(R.string.error_offline);
                warningDialog.show();
            } else if (!BluetoothUtil.isBluetoothOn()) {
                BriratecInfoDialog warningDialog = new BriratecInfoDialog(getActivity());
                warningDialog.setWarningMode();
                warningDialog.setMessage(R.string.error_bluetooth_off);
                warningDialog.show();
            } else {
                switchToView(getCurrentPairingView().getNextView());
            }
        } else {
            // Without checks, the view always advances to the current view's next view.
            switchToView(getCurrentPairingView().getNextView());
        }
    }

    @Override
    public boolean onBackClicked() {
        // Returns false when the current view has no back view, so the caller can handle the back
        // action itself.
        boolean backped = false;
        View backView = getCurrentPairingView().getBackView();
        if (backView != null) {
            switchToView(backView);
            backped = true;
        }

        return backped;
    }

    @Override
    public void onShowPeripherals() {
        showPeripheralsDialog();
    }

    @Override
    public void onDeviceChanged(PeripheralUtil.Device device, DeviceType deviceType) {
        // The adapter is null before onActivityCreated; the device type is stored either way.
        if (peripheralAdapter != null) {
            peripheralAdapter.setDevice(device);
        }
        this.deviceType = deviceType;
    }

    @Override
    public void onPairingFinished() {
        // Saving the default home tag first means the app returns to the home screen later,
        // whichever fragment is shown now.
        BriratecMainActivity activity = (BriratecMainActivity) getActivity();
        // Remember to go back to the Home Screen
        SharedPreferencesUtil.setHomeFragmentTag(PreferenceManager.getDefaultSharedPreferences(activity),
                                BriratecMainActivity.FragmentType.getDefaultHomeType().getTag());

        Bundle clearStackBundle = new Bundle();
        // Passed to switchToFragment under the "bundle_clear_stack" key, for both the tutorial and
        // the home route.
        clearStackBundle.putBoolean("bundle_clear_stack", true);

        // Bring the user to the tutorial if not already seen
        if (!SharedPreferencesUtil.hasSeenTutorial(getActivity())) {
            // The flag is saved before switching, so the tutorial is shown at most once per stored
            // preference.
            SharedPreferencesUtil.setHasSeenTutorial(this.getActivity());
            activity.switchToFragment(BriratecMainActivity.FragmentType.TUTORIAL, clearStackBundle);
        } else {
            activity.switchToFragment(BriratecMainActivity.FragmentType.getDefaultHomeType(), clearStackBundle);
        }

        // Request an updated device status
        activity.makeDeviceStatusRequest();
    }

    /**
     * A one-time flag: only the first call that sees more than one device returns
     * TOO_MANY_DEVICES.
     */
    boolean triedToRemoveOtherDevices = false;

    @Override
    public PeripheralAdapter.PeripheralAdapterState getAdapterState() {
        // Example: a count of 0 gives NO_DEVICES and 1 gives ONE_DEVICE. A count of 3 gives
        // TOO_MANY_DEVICES the first time and ONE_DEVICE on every later call, because the flag is
        // then set.
        int devicesSeen = peripheralAdapter.getClosePeripheralsCount();
        if (devicesSeen > 1 && !triedToRemoveOtherDevices) {
            triedToRemoveOtherDevices = true;
            return PeripheralAdapter.PeripheralAdapterState.TOO_MANY_DEVICES;
        } else if (devicesSeen <= 0) {
            return PeripheralAdapter.PeripheralAdapterState.NO_DEVICES;
        } else {
            return PeripheralAdapter.PeripheralAdapterState.ONE_DEVICE;
        }
    }

    @Override
    public void startScan() {
        // Scanning is started with message code 2041; stopScan sends 2042.
        Message msg = Message.obtain();
        msg.what = 2041;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
    }

    @Override
    public void startConnection() {
        // Nothing is sent without a selected peripheral or once the fragment is detached.
        // Otherwise the peripheral travels as a Serializable under "bundle_peripheral" with
        // message code 2040.
        if (selectedPeripheral != null && getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle_peripheral", selectedPeripheral);

            Message msg = Message.obtain();
            msg.setData(bundle);
            msg.what = 2040;
            ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
        }
    }

    @Override
    public void registerDevice(String pairingCode) {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            // The pairing code travels under "register_touch_bundle_code" with message code 2044.
            bundle.putString("register_touch_bundle_code", pairingCode);

            Message msg = Message.obtain();
            msg.setData(bundle);
            msg.what = 2044;
            ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
        }
    }

    @Override
    public void searchUpdates() {
        final BriratecMainActivity activity = (BriratecMainActivity) getActivity();

        // After the firmware check is requested, a 60000 ms (60-second) timeout is armed. If
        // onInstallReady does not cancel it first, waitForDeviceInfo reports that no update was
        // found.
        activity.checkFirmwareFile(false);
        mTimeoutHandler.postDelayed(waitForDeviceInfo, 60000);
    }

    /**
     * A runnable that takes into account if no callback was received after a long time
     */
    final Runnable waitForDeviceInfo = new Runnable() {
        @Override
        public void run() {
            // Skips all UI once the activity is gone or the fragment is detached. Otherwise it
            // always tells the view that no update was found, and shows the error only if device
            // info never arrived.
            if (getActivity() != null && !isDetached()) {
                updateFound(false);
                if (!deviceInfoReceived) {
                    BriratecInfoDialog.showErrorDialog(getActivity(),
                            R.string.reason_error_timeout,
                            getResources().getString(R.string.timeout_error_no_device_callback),
                            true);
                }
            }
        }
    };


    /**
     * Starts the same install as onInstallReady, but neither cancels the timeout nor checks the
     * current view.
     */
    @Override
    public void onInstallUpdateClicked(String pathToFile) {
        // Just call the right install
        ((BriratecMainActivity) getActivity()).onInstall(pathToFile, true);
    }

    @Override
    public boolean fromTileNavigation() {
        // A missing key counts as false.
        final Bundle args = getArguments();
        return args.getBoolean(BUNDLE_FROM_TILE, false);
    }

    @Override
    public void deregisterDevice() {
        // Message code 1044 is sent with an empty bundle. The progress dialog then stays up until
        // onDeviceDeregisteredFromServer dismisses it.
        Message msg = Message.obtain();
        msg.what = 1044;
        Bundle data = new Bundle();
        msg.setData(data);
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
        progressDialog.show();
    }

    @Override
    public String connectClosestDevice() {
        // The first in the array list is the closest to the user
        selectedPeripheral = peripheralAdapter.getItem(0);
        // startConnection sends nothing if getItem returned null, and the method then returns null
        // instead of a name.
        startConnection();
        if (selectedPeripheral != null) {
            // Returns the peripheral's display name for the calling view to show.
            return PeripheralUtil.translateName(getActivity(), selectedPeripheral);
        } else {
            return null;
        }
    }

    @Override
    public void stopScan() {
        Message msg = Message.obtain();
        msg.what = 2042;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
    }

    @Override
    public boolean onBackPressed(BriratecMainActivity activity) {
        // Returning true tells the activity that this fragment handled the back press.
        boolean backped = false;
        // Once we are in the Updating or Connecting View we cannot go back; send the app to the home screen instead
        if (getCurrentPairingView() instanceof UpdatingView || getCurrentPairingView() instanceof ConnectingView) {
            // Sending the user to the launcher puts the app in the background and leaves the
            // current step untouched.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            backped = true;
        } else {
            // Otherwise go back to the previous step
            backped = onBackClicked();
        }
        return backped;
    }


    public void onAuthComplete() {
        PairingView currentView = getCurrentPairingView();
        if (currentView instanceof AuthorizationListener) {
            ((AuthorizationListener) currentView).onAuthComplete(peripheralAdapter.getDevice());
        }
    }

    public void onConnected() {
        PairingView currentView = getCurrentPairingView();
        if (currentView instanceof ConnectionListener) {
            ((ConnectionListener) currentView).onConnected();
        }
    }

    public void onConnectionFailed(ConnectionStage stage, PairingErrors.Error reasonError) {
        PairingView currentView = getCurrentPairingView();
        if (currentView instanceof ConnectionListener) {
            // A null reason, or one that does not ask for a popup, lets the view handle the
            // failure itself. Otherwise the fragment steps back one view and explains the error in
            // a dialog.
            if (reasonError == null || !reasonError.shouldShowPopup()) {
                ((ConnectionListener) currentView).onConnectionFailed(stage);
            } else {
                onBackClicked();
                // Needs deviceType to be set by onDeviceChanged beforehand.
                final String emailAddress = getString(deviceType.getSupportEmailId());
                // The field must be qualified because the local deviceType is already in scope
                // inside its own initializer.
                final String deviceType = getString(PairingFragment.this.deviceType.getDeviceId());
                final BriratecAlertDialog dialog = new BriratecAlertDialog(getActivity());
                // NETWORK_ERROR shares the default branch, so any other reason gets the no-network
                // dialog.
                switch (reasonError) {
                    case USER_ALREADY_HAS_PEBBLE:
                        dialog.setTitle(R.string.PAIRING_ERROR_POPUP_TITLE);
                        dialog.setMessage(R.string.log_out_request);
                        dialog.setPositiveButtonAndText(R.string.EVENT_MESSAGE_ACTION_OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButtonAndText(R.string.PAIRING_ERROR_CONTACT_US, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The stage value 3 ends up in the email body's "Failed on step"
                                // line.
                                emailSupport(getActivity(), 3, emailAddress, deviceType);
                                dialog.dismiss();
                            }
                        });
                        break;
                    case TOKEN_FAIL:
                        dialog.setTitle(R.string.PAIRING_ERROR_POPUP_TITLE);
                        dialog.setMessage(R.string.PLAY_AUTH_INVALID);
                        // Here the positive answer opens the support email and the negative one
                        // only closes the dialog, the opposite of the other two cases.
                        dialog.setPositiveButtonAndText(R.string.yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                emailSupport(getActivity(), 3, emailAddress, deviceType);
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButtonAndText(R.string.no, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        break;
                    case NETWORK_ERROR:
                    default:
                        dialog.setTitle(R.string.PAIRING_TOUCH_NO_NETOWRK_TITLE);
                        dialog.setMessage(R.string.PAIRING_TOUCH_NO_NETWORK_TEXT);
                        dialog.setPositiveButtonAndText(R.string.EVENT_MESSAGE_ACTION_OK, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButtonAndText(R.string.PAIRING_ERROR_CONTACT_US, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                emailSupport(getActivity(), 3, emailAddress, deviceType);
                                dialog.dismiss();
                            }
                        });
                        break;
                }
                dialog.show();
            }
        }
    }

    public void onDisconnected() {
        PairingView currentView = getCurrentPairingView();
        // Passed on only to views that follow the connection.
        if (currentView instanceof ConnectionListener) {
            ((ConnectionListener) currentView).onDisconnected();
        }
    }

    public void onAuthorizingDeviceWithServer() {
        if (getCurrentPairingView() instanceof AuthorizationListener) {
            ((AuthorizationListener) getCurrentPairingView()).onAuthDeviceWithServerState();
        }
    }

    public void onEncryptedTokenRecieved() {
        // Passed on only to views that handle authorization.
        if (getCurrentPairingView() instanceof AuthorizationListener) {
            ((AuthorizationListener) getCurrentPairingView()).onEncryptedTokenRecieved();
        }
    }

    /**
     * Once no updates or update found
     *
     * @param newUpdate True if we found an update
     */
    public void updateFound(boolean newUpdate) {
        // A null view is possible here because waitForDeviceInfo can run after the view is
        // destroyed.
        if (getView() != null) {
            if (getCurrentPairingView() instanceof FirmwareUpdateFoundListener) {
                ((FirmwareUpdateFoundListener) getCurrentPairingView()).onUpdateFound(newUpdate);
            }
        }
    }

    /**
     * Requests the peripheral's battery percentage from the background service
     */
    public void requestBatteryPercentUpdate() {
        Message message = Message.obtain();
        // Message code 1070 carries no data.
        message.what = 1070;
        ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
    }

    public void onUpdateProgress(double progress_percent) {
        PairingView pairingView = getCurrentPairingView();
        // Progress reaches only views that track an update; for other views it is dropped.
        if (pairingView instanceof UpdateProgressListener) {
            ((UpdateProgressListener) pairingView).onProgressUpdated(progress_percent);
        }
    }

    public void onUpdateCompleted() {
        PairingView pairingView = getCurrentPairingView();
        // Completion, like progress, reaches only update-tracking views.
        if (pairingView instanceof UpdateProgressListener) {
            ((UpdateProgressListener) pairingView).onUpdateCompleted();
        }
    }

    public void onUpdateFailed(String update_error) {
        PairingView pairingView = getCurrentPairingView();
        // The error text reaches only views that look for updates but do not track install
        // progress.
        if (!(pairingView instanceof UpdateProgressListener)) {
            if (pairingView instanceof FirmwareUpdateFoundListener) {
                ((FirmwareUpdateFoundListener) pairingView).onUnableToSearchUpdates(update_error);
            }
        }
    }

    public static void emailSupport(Context activity, int stage, String supportEmail, String deviceName) {
        // setType below clears the mailto data set in this constructor, so the recipient reaches
        // the mail app through EXTRA_EMAIL.
        Intent emailIntent = new Intent(Intent.ACTION_SEND,
                Uri.fromParts("mailto", supportEmail, null));

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Pairing Failure Report");

        // Adding additional info
        String emailBody = "";
        // Each detail is added as a new line after a separator, under the localized heading.
        emailBody += "\n------";
        emailBody += "\n" + activity.getString(R.string.support_important_info);
        // The context must be a BriratecMainActivity with a current user, because the account name
        // is read through that cast.
        emailBody += "\nAccount: " + ((BriratecMainActivity) activity).getCurrentUser().getUsername();
        try {
            // If the package lookup fails, the app version line is left out and the error is
            // logged, so the email can still be sent.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String versionName = pInfo.versionName;
            emailBody += "\nApp Version: " + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(FRAGMENT_TAG, "there was a problem making the email body", e);
        }
        emailBody += "\nDevice Model: " + deviceName;
        emailBody += "\nSystem Version: " + Build.VERSION.RELEASE;
        emailBody += "\nPhone Model: " + MiscUtil.getDeviceName();
        // The stage number is written as given, for example "Failed on step: 3".
        emailBody += "\nDebug: Failed on step: " + stage;
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        // The chooser lets the user pick which app sends the message.
        activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    @Override
    public void onDestroy() {
        // onDestroy runs before onDetach, so getActivity is still set when the stop-scan message
        // is sent.
        stopScan();
        super.onDestroy();
    }

    @Override
    public boolean didComeFromPairing() {
        // Set once in onActivityCreated from the arguments; false means the fragment was opened
        // for a firmware update.
        return cameFromPairing;
    }


    /*-----------------------------------------------
     *
     * Callback Interfaces
     *
     *------------------------------------------------*/

    public interface ConnectionListener {
        // Called when a Device has connected to this app
        void onConnected();

        /**
         * Receives the stage at which the connection failed, such as NOT_SCANNING for status code
         * 2.
         */
        void onConnectionFailed(ConnectionStage failStage);

        void onDisconnected();
    }

    public interface FirmwareUpdateFoundListener {
        /**
         * Called once it is known whether a firmware update is available.
         *
         * @param newUpdate - true if a new update is available, false if not and no update will occur
         */
        void onUpdateFound(boolean newUpdate);

        // Called when searching for updates is not possible, to notify the view and to show the failure reason
        void onUnableToSearchUpdates(String errorMessage);
    }

    public interface AuthorizationListener extends ConnectionListener {
        // Called when a connected Device is talking to the server to authorize the physical device
        void onAuthDeviceWithServerState();

        // Called when authorizing against the physical device has finished
        void onAuthComplete(PeripheralUtil.Device device);

        /**
         * While this returns false, status code 3 makes the fragment run its already-authorized
         * handling; once true, the fragment leaves that code alone.
         */
        boolean isReadyToFinishConnection();

        void onEncryptedTokenRecieved();

        // Called when the device reports it is not authorized yet
        void onNotAuthedState();
    }

    /**
     * Extends ConnectionListener, so an update view also receives connect, fail and disconnect
     * callbacks.
     */
    public interface UpdateProgressListener extends ConnectionListener {
        // When PeripheralManager gives the callback of having started the Update
        void onUpdateStartedResult(PeripheralManager.BriratecErrorCode updateResult);

        // When PeripheralManager sends a progress update
        void onProgressUpdated(double progressPercent);

        void onUpdateFailed(String error);

        // On Success finished
        void onUpdateCompleted();
    }

    /**
     * Pairs a support-contact string id with a display-name string id for each device kind.
     * onConnectionFailed reads both.
     */
    enum DeviceType {
        PLAY(R.string.PAIRING_CONTACT_GENERAL, R.string.play),
        BAND(R.string.PAIRING_CONTACT_BAND, R.string.band),
        TOUCH(R.string.PAIRING_CONTACT_TOUCH, R.string.touch),
        FUSION(R.string.PAIRING_CONTACT_FUSION, R.string.fusion),
        WALGREENS(R.string.PAIRING_CONTACT_WAM, R.string.activity_monitor);

        private final int supportEmail;
        private final int deviceId;

        /**
         * The first argument is stored as the support email resource id and the second as the
         * device name resource id.
         */
        DeviceType(int id, int deviceId) {
            this.supportEmail = id;
            this.deviceId = deviceId;
        }

        private int getSupportEmailId() {
            return supportEmail;
        }

        private int getDeviceId() { return deviceId; }
    }
}
