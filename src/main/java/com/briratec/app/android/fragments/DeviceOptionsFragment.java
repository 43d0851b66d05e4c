/*
 * Builds the settings screen for the device registered to the current user. onActivityCreated
 * wires each row and switch and then asks the background service for the device status. The
 * activity passes the reply to onDataReceived, and it calls onDeviceDeregisteredFromServer after a
 * removal request and onLocationServicesTurnedOn when location is turned on. Rows and switches
 * tied to a feature are hidden unless EnabledFeaturesUtil enables that feature. Switch changes are
 * stored in the user preferences before the activity sends the settings request.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.constants.SharedPrefsConstants;
import com.briratec.app.manager.UpdateManager;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.LocationUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.DeviceInfo;
import com.briratec.sdk.Peripheral;

import java.text.DateFormat;
import java.util.Date;

/**
 * Settings of the registered device: its status, the firmware update check, the alarms, weather
 * alerts, the debug info and removing the device from the account.
 */
public class DeviceOptionsFragment extends Fragment {

    public static final String FRAGMENT_TAG = "fragment_DEVICE_OPTIONS";
    private static final String WEATHER_ALERTS_ON = "weather_alerts_on";

    /**
     * The last status the service sent (msg 1091); the debug info screen is opened with it.
     */
    private Bundle deviceData;
    /**
     * Shown once the removal is confirmed. Only onDeviceDeregisteredFromServer dismisses it.
     */
    private BriratecProgressDialog progressDialog;
    /**
     * Kept as a field because setWeatherAlerts also sets it, including when it is called from
     * onLocationServicesTurnedOn.
     */
    private Switch weatherSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_options_layout, container, false);
    }

    /**
     * All setup is done here rather than in onCreateView because it needs the host activity and
     * the inflated view. getView is non-null by this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final BriratecMainActivity activity = (BriratecMainActivity) getActivity();
        final View view = getView();
        progressDialog = new BriratecProgressDialog(activity);

        // The user's stored pebble id is used as the peripheral name. When no Device matches it,
        // the layout's default image stays.
        String pebbleId = activity.getCurrentUser().getPebbleId();
        PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(pebbleId);
        if (device != null) {
            ((ImageView) view.findViewById(R.id.device_image)).setImageResource(device.getIconId());
        }
        // A Peripheral with a null second argument and 0 is built only so translateName can turn
        // the id into a display name.
        setText(R.id.device_name, PeripheralUtil.translateName(activity, new Peripheral(pebbleId, null, 0)));
        // Sets the badge from UpdateManager's state now. Later changes come through the public
        // updateAvailable.
        updateAvailable(UpdateManager.getInstance().hasUpdate());

        view.findViewById(R.id.update_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.checkFirmwareFile(true);
            }
        });

        View infoRow = view.findViewById(R.id.device_info_row);
        // The row exists in every build, but it is only shown and usable when DEBUG_MODE is on.
        infoRow.setVisibility(BriratecApplication.DEBUG_MODE ? View.VISIBLE : View.GONE);
        infoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The debug screen needs the device info, which comes with the service's reply.
                if (deviceData != null && deviceData.getSerializable(DeviceDebugInfoFragment.BUNDLE_DEVICE_INFO) != null) {
                    activity.switchToFragment(BriratecMainActivity.FragmentType.DEVICE_INFO, deviceData);
                }
            }
        });

        View alarmsRow = view.findViewById(R.id.alarms_row);
        alarmsRow.setVisibility(EnabledFeaturesUtil.Feature.VIBRATING_ALARM.isEnabled() ? View.VISIBLE : View.GONE);
        alarmsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.switchToFragment(BriratecMainActivity.FragmentType.ALARMS_LIST, null);
            }
        });

        weatherSwitch = (Switch) view.findViewById(R.id.weather_switch);
        weatherSwitch.setVisibility(EnabledFeaturesUtil.Feature.WEATHER.isEnabled() ? View.VISIBLE : View.GONE);
        // The switch starts from the stored preference, not from the device.
        weatherSwitch.setChecked(SharedPreferencesUtil.getTouchSetting(SharedPreferencesUtil.getUserPrefs(activity), WEATHER_ALERTS_ON));
        weatherSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Weather alerts need the phone's location; the settings screen is opened first
                // and onLocationServicesTurnedOn finishes the job on return.
                if (weatherSwitch.isChecked() && !LocationUtil.isLocationEnabled(activity)) {
                    // The click has already flipped the switch on, so it is set back off here. It
                    // only turns on through setWeatherAlerts(true) once location is on.
                    weatherSwitch.setChecked(false);
                    activity.openLocationSettings();
                } else {
                    // Turning off, or turning on while location is already enabled, is saved and
                    // sent straight away.
                    setWeatherAlerts(weatherSwitch.isChecked());
                }
            }
        });

        View notificationsRow = view.findViewById(R.id.app_notifications_row);
        notificationsRow.setVisibility(EnabledFeaturesUtil.Feature.GENERAL_NOTIFICATIONS.isEnabled() ? View.VISIBLE : View.GONE);
        notificationsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without notification access the per-app settings could not work, so the system
                // access screen is opened instead.
                if (GeneralNotificationSettingsUtil.isNotificationAccessOn(activity)) {
                    activity.setUpGeneralNotificationSettingsFragment();
                } else {
                    activity.openNotificationAccessSettings();
                }
            }
        });
        // Each of the three switches is hidden, filled and saved the same way; only the preference
        // key and the feature differ.
        setUpNotificationSwitch(R.id.calls_switch, SharedPrefsConstants.INCOMING_CALLS_ON, EnabledFeaturesUtil.Feature.INCOMING_CALL_ALERT);
        setUpNotificationSwitch(R.id.texts_switch, SharedPrefsConstants.TEXT_MESSAGES_ON, EnabledFeaturesUtil.Feature.SMS_ALERT);
        setUpNotificationSwitch(R.id.meetings_switch, SharedPrefsConstants.MEETINGS_ON, EnabledFeaturesUtil.Feature.MEETING_REMINDERS);

        view.findViewById(R.id.remove_device_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BriratecInfoDialog dialog = new BriratecInfoDialog(activity);
                dialog.setMessage(R.string.remove_device_confirm);
                // The dialog's positive button is set on the next lines; only that button sends
                // the request.
                dialog.setOptionalMode();
                dialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation is closed before the request is sent. The progress
                        // dialog then covers the wait until onDeviceDeregisteredFromServer.
                        dialog.dismiss();
                        Message msg = Message.obtain();
                        msg.what = 1044;
                        activity.sendMessageToBackgroundService(msg);
                        progressDialog.show();
                    }
                });
                dialog.show();
            }
        });

        // Ask the service for the battery, firmware and last sync; the reply comes to onDataReceived.
        Message msg = Message.obtain();
        // Sent last, so every view and listener onDataReceived relies on already exists when the
        // reply arrives.
        msg.what = 1090;
        activity.sendMessageToBackgroundService(msg);
    }

    /**
     * Needs the fragment's view to exist, so it only works from onActivityCreated onward.
     */
    private void setText(int viewId, String text) {
        ((TextView) getView().findViewById(viewId)).setText(text);
    }

    /**
     * A switch for one of the device's notification settings; a change is saved and sent to the server.
     */
    private void setUpNotificationSwitch(int viewId, final String setting, EnabledFeaturesUtil.Feature feature) {
        // The listener captures activity, setting and the switch, so each switch writes only its
        // own preference key.
        final BriratecMainActivity activity = (BriratecMainActivity) getActivity();
        final Switch notificationSwitch = (Switch) getView().findViewById(viewId);
        notificationSwitch.setVisibility(feature.isEnabled() ? View.VISIBLE : View.GONE);
        notificationSwitch.setChecked(SharedPreferencesUtil.getTouchSetting(SharedPreferencesUtil.getUserPrefs(activity), setting));
        notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is stored before the activity is asked to send the settings
                // request.
                SharedPreferencesUtil.setTouchSetting(SharedPreferencesUtil.getUserPrefs(activity), setting, notificationSwitch.isChecked());
                activity.sendNotificationSettingsPostRequest();
            }
        });
    }

    /**
     * Stores the state, sets the switch to match, and tells the activity about the toggle before
     * sending the settings request. Setting the switch matters when the call comes from
     * onLocationServicesTurnedOn, because the click handler had already reset it to off.
     */
    private void setWeatherAlerts(boolean on) {
        BriratecMainActivity activity = (BriratecMainActivity) getActivity();
        SharedPreferencesUtil.setTouchSetting(SharedPreferencesUtil.getUserPrefs(activity), WEATHER_ALERTS_ON, on);
        weatherSwitch.setChecked(on);
        activity.onWeatherAlertToggled(on);
        activity.sendNotificationSettingsPostRequest();
    }

    public void onLocationServicesTurnedOn() {
        // Finishes a turn-on that was waiting for location to be enabled.
        setWeatherAlerts(true);
    }

    public void updateAvailable(boolean available) {
        // Uses getView, so it can only be called while the fragment's view exists.
        getView().findViewById(R.id.update_badge).setVisibility(available ? View.VISIBLE : View.GONE);
    }

    /**
     * The device status from the service: "bundle_battery_level" (-1 when unknown),
     * "bundle_device_info", "bundle_peripheral" and "bundle_last_sync" (ms, 0 when never).
     */
    public void onDataReceived(Bundle data) {
        // The whole bundle is kept even when fields are missing. The debug row checks for the
        // device info itself before opening that screen.
        deviceData = data;
        // A missing key gives -1 as well, so the battery text keeps its old value unless a level
        // of 0 or more arrives.
        int battery = data.getInt("bundle_battery_level", -1);
        if (battery >= 0) {
            setText(R.id.battery_level, getString(R.string.device_battery_level, battery));
        }
        DeviceInfo deviceInfo = (DeviceInfo) data.getSerializable(DeviceDebugInfoFragment.BUNDLE_DEVICE_INFO);
        if (deviceInfo != null) {
            setText(R.id.firmware_version, getString(R.string.device_firmware_version, deviceInfo.getMcuSW()));
        }
        // getLong gives 0 for a missing key, so an absent or zero time leaves the last-sync text
        // unchanged. For example, 0 is skipped, while any positive time is shown as a short date
        // and time in the phone's locale.
        long lastSync = data.getLong("bundle_last_sync");
        if (lastSync > 0) {
            setText(R.id.last_sync, getString(R.string.device_last_sync,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastSync))));
        }
    }

    public void onDeviceDeregisteredFromServer(boolean deregisterSuccess) {
        // Closes the progress dialog the removal confirmation opened, whatever the outcome.
        progressDialog.dismiss();
        if (deregisterSuccess) {
            // The account has no device any more, so the user can pair one again.
            Bundle bundle = new Bundle();
            // The pairing screen is opened with the back stack cleared, so back cannot return to
            // the removed device's options.
            bundle.putBoolean(BriratecMainActivity.BUNDLE_CLEAR_STACK, true);
            ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.PAIRING, bundle);
        } else {
            // On failure the user stays on this screen, and only a warning dialog is shown.
            BriratecInfoDialog infoDialog = new BriratecInfoDialog(getActivity());
            infoDialog.setWarningMode();
            infoDialog.setMessage(R.string.remove_device_error);
            infoDialog.show();
        }
    }
}
