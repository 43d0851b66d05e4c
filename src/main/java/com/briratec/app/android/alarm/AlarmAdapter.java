/*
 * Draws one list row per Alarm and lets the row's switch write changes back. getView formats the
 * time with the device's 12/24-hour setting, joins the day initials in DayOfWeek order, and shows
 * the sync button for alarms not yet on the device. The sync button's listener comes from
 * setSyncButtonClickListener, so it must be set before rows are drawn to reach them. Flipping the
 * switch marks the alarm unsynced and saves it in the background; notifySuccessfulSync later marks
 * every row synced and removes the deleted ones.
 */
package com.briratec.app.android.alarm;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Rows of the alarms list: time, repeat days, message and an on/off switch. A row not yet on the
 * device shows the sync button; a deleted row stays until the deletion reaches the device.
 */
public class AlarmAdapter extends ArrayAdapter<Alarm> {

    private View.OnClickListener syncButtonClickListener;

    public AlarmAdapter(Context context, ArrayList<Alarm> alarms) {
        super(context, R.layout.alarm_list_entry, alarms);
    }

    public void setSyncButtonClickListener(View.OnClickListener syncButtonClickListener) {
        this.syncButtonClickListener = syncButtonClickListener;
    }

    /**
     * Called once the service has written every alarm to the device.
     */
    public void notifySuccessfulSync() {
        // Walks backwards because remove shifts later items down. Going forward, removing item 1
        // would move item 2 into slot 1, and that item would be skipped.
        for (int i = getCount() - 1; i >= 0; i--) {
            Alarm alarm = getItem(i);
            alarm.setSyncedToDevice(true);
            if (alarm.isDeleted()) {
                remove(alarm);
            }
        }
        // Needed even when nothing was removed: rows whose only change is the synced flag must be
        // redrawn to hide their sync buttons.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so every text, check state, visibility and listener below is set for
        // every row; otherwise a row would keep what its view showed for an earlier alarm.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.alarm_list_entry, parent, false);
        }
        final Alarm alarm = getItem(position);

        // Only the hour and minute matter here; the date is today's. For example, 7 and 5 show as
        // 7:05 AM or 07:05, depending on the device setting.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        calendar.set(Calendar.MINUTE, alarm.getMinute());
        ((TextView) convertView.findViewById(R.id.time)).setText(DateFormat.getTimeFormat(getContext()).format(calendar.getTime()));

        // With Monday and Friday set, this builds two initials, each followed by a space, and the
        // trailing space is trimmed. With no day set, the once text is shown instead.
        String days = "";
        for (Alarm.DayOfWeek day : Alarm.DayOfWeek.values()) {
            if (alarm.getRepeatingDays()[day.ordinal()]) {
                days += DateUtil.getDayOfWeekInitial(day, Locale.getDefault()) + " ";
            }
        }
        ((TextView) convertView.findViewById(R.id.days)).setText(days.isEmpty() ? getContext().getString(R.string.alarm_once) : days.trim());
        ((TextView) convertView.findViewById(R.id.message)).setText(alarm.isDeleted() ? getContext().getString(R.string.alarm_deleted) : alarm.getMessage());

        CompoundButton onSwitch = (CompoundButton) convertView.findViewById(R.id.on_switch);
        // The listener is cleared first; otherwise setChecked on a recycled view would fire the
        // listener of the alarm the view showed before and save that alarm with this row's state.
        onSwitch.setOnCheckedChangeListener(null);
        onSwitch.setChecked(alarm.isOn());
        onSwitch.setVisibility(alarm.isDeleted() ? View.GONE : View.VISIBLE);
        onSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarm.setOn(isChecked);
                // Marking both copies stale makes notifyDataSetChanged redraw the row with its
                // sync button showing.
                alarm.setSyncedToServer(false);
                alarm.setSyncedToDevice(false);
                AlarmTable.updateAlarmInBackground(getContext(), alarm);
                notifyDataSetChanged();
            }
        });

        View sync = convertView.findViewById(R.id.sync);
        sync.setVisibility(alarm.isSyncedToDevice() ? View.GONE : View.VISIBLE);
        sync.setOnClickListener(syncButtonClickListener);

        return convertView;
    }
}
