/*
 * Lists installed apps, each with a switch that sets whether its notifications are enabled.
 * onActivityCreated fills the list from the JSON array in the "installedAppList" argument.
 * onResume reloads it from GeneralNotificationSettingsTable when the activity reports newly
 * installed apps. Each toggle updates that app's row on a background task, reads back every
 * enabled app, and passes them to the activity as one JSON object for the post request. The
 * adapter is the state that the row views, the reload and the toggles share.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.android.notifications.GeneralNotificationSettingsUtil;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.model.database.table.GeneralNotificationSettingsTable;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installed apps from "installedAppList", each with a switch telling whether its
 * notifications go to the device. A change is stored and the enabled list posted to the server.
 */
public class GeneralNotificationSettingsFragment extends ListFragment {
    public static final String FRAGMENT_TAG = "fragment_NOTIFICATIONS";
    private static final String TAG = "GeneralNotificationSettingsFragment";

    /**
     * Created in onActivityCreated; onResume's reload and every row's toggle work on this same
     * instance.
     */
    private ArrayAdapter<GeneralNotificationSettings> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.general_notification_settings_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are recycled by the list, so getView rebinds the name, the switch state and the
        // switch listener on every call.
        adapter = new ArrayAdapter<GeneralNotificationSettings>(getActivity(), R.layout.general_notification_settings_entry) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.general_notification_settings_entry, parent, false);
                }
                final GeneralNotificationSettings settings = getItem(position);
                ((TextView) convertView.findViewById(R.id.app_name)).setText(settings.getAppName());
                CompoundButton toggle = (CompoundButton) convertView.findViewById(R.id.toggle);
                // The old listener is removed before setChecked. Otherwise, on a recycled row,
                // setting the state would fire the previous app's listener and save and post a
                // change nobody made.
                toggle.setOnCheckedChangeListener(null);
                // A toggle state of 1 means on; any other value shows as off.
                toggle.setChecked(settings.getToggleState() == 1);
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        settings.setToggleState(isChecked ? 1 : 0);
                        saveAndPost(settings);
                    }
                });
                return convertView;
            }
        };
        try {
            // A JSONException partway through leaves the apps added before it in the list, and it
            // is only logged.
            JSONArray apps = new JSONArray(getArguments().getString("installedAppList"));
            for (int i = 0; i < apps.length(); i++) {
                GeneralNotificationSettings settings = GeneralNotificationSettingsUtil.fromJSONObject(apps.getJSONObject(i));
                // Every entry that came from the argument list is marked as installed on this
                // phone.
                settings.setLocallyInstalled(true);
                adapter.add(settings);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad installed app list", e);
        }
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Apps installed while away are added to the table by the service; reload the list then.
        if (((BriratecMainActivity) getActivity()).checkNewInstalledApps()) {
            // The flag is reset before the reload starts, so the next onResume skips the reload
            // unless another app is installed.
            SharedPreferencesUtil.setNewAppInstalled(getActivity(), false);
            final Context context = getActivity().getApplicationContext();
            // The table is read off the main thread. onPostExecute then replaces the whole list on
            // the main thread with the table's sorted entries.
            new AsyncTask<Void, Void, List<GeneralNotificationSettings>>() {
                @Override
                protected List<GeneralNotificationSettings> doInBackground(Void... params) {
                    return GeneralNotificationSettingsTable.getSortedGeneralNotificationSettings(context);
                }

                @Override
                protected void onPostExecute(List<GeneralNotificationSettings> settings) {
                    adapter.clear();
                    adapter.addAll(settings);
                }
            }.execute();
        }
    }

    /**
     * The changed entry is written before the enabled entries are read back, so the posted list
     * already includes this change. The payload is an object whose ServerConstants.ENABLED_APPS
     * key holds the array of enabled apps.
     */
    private void saveAndPost(final GeneralNotificationSettings settings) {
        // The application context is taken now, on the main thread, because the fragment may have
        // left its activity by the time doInBackground runs.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                GeneralNotificationSettingsTable.updateGeneralNotificationSettings(context, settings);
                JSONArray enabledApps = new JSONArray();
                try {
                    for (GeneralNotificationSettings enabled : GeneralNotificationSettingsTable.getEnabledGeneralNotificationSettings(context)) {
                        enabledApps.put(GeneralNotificationSettingsUtil.toJSONObject(enabled));
                    }
                    return new JSONObject().put(ServerConstants.ENABLED_APPS, enabledApps).toString();
                } catch (JSONException e) {
                    Log.e(TAG, "could not build enabled apps", e);
                    // Returning null makes onPostExecute skip the post; the table update above has
                    // already been saved.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String enabledAppsJSON) {
                // Skips the post when the JSON failed or the fragment has left its activity in the
                // meantime.
                if (enabledAppsJSON != null && getActivity() != null) {
                    ((BriratecMainActivity) getActivity()).sendGeneralNotificationPostRequest(enabledAppsJSON);
                }
            }
        }.execute();
    }
}
