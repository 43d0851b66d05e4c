/*
 * Edits one alarm and stores it. onActivityCreated takes the alarm from the arguments, or makes a
 * new one set to the current time and switched on. It fills the time picker, message, switch and
 * seven day toggles, and wires the activity's save button and the delete button to save. save
 * copies the widgets back into the alarm, marks it unsynced, inserts or updates it on a background
 * thread, and then pushes unsynced alarms to the server and goes back. The fragment needs an
 * arguments Bundle even for a new alarm, because getArguments is read without a null check.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.DateUtil;

import java.util.Calendar;
import java.util.Locale;

/**
 * Edits the alarm passed under "serializable", or a new one when none is passed. Saving or
 * deleting stores the alarm as unsynced, pushes it to the server and goes back to the list, where
 * it waits to be saved to the device.
 */
public class AlarmSetFragment extends Fragment {
    public static final String FRAGMENT_TAG = "fragment_ALARM_SET";

    private Alarm alarm;
    private TimePicker timePicker;
    private EditText messageText;
    private CompoundButton onSwitch;
    /**
     * Indexed by DayOfWeek ordinal and filled in onActivityCreated, which save relies on to read
     * the seven toggles.
     */
    private final CompoundButton[] dayButtons = new CompoundButton[Alarm.DayOfWeek.values().length];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alarm_set_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BriratecMainActivity activity = (BriratecMainActivity) getActivity();
        activity.setFragmentTitle(R.string.VIBRATING_ALARM_SET_TITLE);

        // getSerializable returns null when the key is absent, and that is what marks a new alarm.
        alarm = (Alarm) getArguments().getSerializable("serializable");
        boolean isNew = alarm == null;
        if (isNew) {
            Calendar now = Calendar.getInstance();
            alarm = new Alarm();
            alarm.setHour(now.get(Calendar.HOUR_OF_DAY));
            alarm.setMinute(now.get(Calendar.MINUTE));
            // A new alarm also has no repeat days and an empty message, from Alarm's defaults.
            alarm.setOn(true);
        }

        View view = getView();
        timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(activity));
        // The picker takes hours 0 to 23 whether or not it is in 24-hour view, matching Alarm's
        // hour.
        timePicker.setCurrentHour(alarm.getHour());
        timePicker.setCurrentMinute(alarm.getMinute());
        messageText = (EditText) view.findViewById(R.id.message);
        messageText.setText(alarm.getMessage());
        onSwitch = (CompoundButton) view.findViewById(R.id.on_switch);
        onSwitch.setChecked(alarm.isOn());

        LinearLayout days = (LinearLayout) view.findViewById(R.id.days);
        for (Alarm.DayOfWeek day : Alarm.DayOfWeek.values()) {
            ToggleButton dayButton = new ToggleButton(activity);
            String initial = DateUtil.getDayOfWeekInitial(day, Locale.getDefault());
            dayButton.setTextOn(initial);
            dayButton.setTextOff(initial);
            // The same text is used on and off, so only the checked state shows whether the day is
            // selected.
            dayButton.setChecked(alarm.getRepeatingDays()[day.ordinal()]);
            // Width 0 with weight 1 gives the seven toggles equal widths across the row.
            days.addView(dayButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            dayButtons[day.ordinal()] = dayButton;
        }

        // The save button belongs to the activity, not to this fragment's view, so this replaces
        // whatever listener the button had before.
        activity.findViewById(BriratecMainActivity.RightButton.SAVE.getViewId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(false);
            }
        });
        View delete = view.findViewById(R.id.delete);
        // A new alarm has no stored row to delete, so the button is hidden.
        delete.setVisibility(isNew ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(true);
            }
        });
    }

    private void save(boolean delete) {
        alarm.setHour(timePicker.getCurrentHour());
        alarm.setMinute(timePicker.getCurrentMinute());
        alarm.setMessage(messageText.getText().toString());
        // A deleted alarm is also switched off, so it is stored and sent as inactive.
        alarm.setOn(onSwitch.isChecked() && !delete);
        // Builds a fresh array instead of writing into the alarm's old one, so any holder of the
        // old array keeps its values.
        boolean[] repeatingDays = new boolean[dayButtons.length];
        for (int i = 0; i < dayButtons.length; i++) {
            repeatingDays[i] = dayButtons[i].isChecked();
        }
        alarm.setRepeatingDays(repeatingDays);
        alarm.setDeleted(delete);
        // Neither copy matches any more; a deleted row is kept until both have seen it.
        alarm.setSyncedToServer(false);
        alarm.setSyncedToDevice(false);

        // Taken now because getActivity may be null by the time the task finishes, as
        // onPostExecute checks.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Ids from SQLite start at 1, so 0 means the alarm was never stored.
                if (alarm.getId() == 0) {
                    // The next position after the stored alarms: with three stored, the new one
                    // gets index 3.
                    alarm.setIndex(AlarmTable.getAllAlarms(context).size());
                    AlarmTable.addNewAlarm(context, alarm);
                } else {
                    AlarmTable.updateAlarm(context, alarm);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after the row is written, so the push sees this alarm as
                // unsynced.
                AlarmUtil.pushUnsyncedAlarmsToServer(context);
                // The list reads the table when it is created, so it goes back only once stored.
                if (getActivity() != null) {
                    ((BriratecMainActivity) getActivity()).goBack();
                }
            }
        }.execute();
    }
}
