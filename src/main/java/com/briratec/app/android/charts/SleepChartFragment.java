package com.briratec.app.android.charts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DAY view of the sleep chart: one night at a time, drawn as a strip of its sleep grains
 * coloured by type (asleep, restless, awake) with its start and end times. The earlier/later
 * buttons step through the nights; the newest is shown first.
 */
public class SleepChartFragment extends Fragment {

	/* Colours of the grain types, in BriratecSleepInfo.SleepType order. */
	private static final int[] TYPE_COLOR_IDS = {R.color.sleep_asleep, R.color.sleep_restless, R.color.sleep_awake};

	private ChartFragment.SelectedDataChangedListener selectedDataChangedListener;
	private List<Entry> sleepEntries = new ArrayList<>();
	private int selectedIndex = -1;

	/**
	 * One night: its start date, its grains ([{minutes, type}, ...]), start time in ms and length.
	 */
	public static class Entry {
		private final Date date;
		private final JSONArray data;
		private final long startTime;
		private final int totalMinutes;

		public Entry(Date date, JSONArray data, long startTime, int totalMinutes) {
			this.date = date;
			this.data = data;
			this.startTime = startTime;
			this.totalMinutes = totalMinutes;
		}

		public Date getDate() {
			return date;
		}

		public int getTotalMinutes() {
			return totalMinutes;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sleep_chart_layout, container, false);
		view.findViewById(R.id.previous_night).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNight(selectedIndex - 1);
			}
		});
		view.findViewById(R.id.next_night).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNight(selectedIndex + 1);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showNight();
	}

	public void setSelectedDataChangedListener(ChartFragment.SelectedDataChangedListener selectedDataChangedListener) {
		this.selectedDataChangedListener = selectedDataChangedListener;
	}

	/**
	 * The entries come oldest first; the newest night is selected.
	 */
	public void setSleepEntries(List<Entry> sleepEntries) {
		this.sleepEntries = sleepEntries;
		selectedIndex = sleepEntries.size() - 1;
		showNight();
	}

	/**
	 * Minutes slept in the selected night, 0 with no nights.
	 */
	public double getActivityProgress() {
		return selectedIndex >= 0 ? sleepEntries.get(selectedIndex).getTotalMinutes() : 0;
	}

	/**
	 * Dates the night by the day it ends, as the week chart and the sleep tile count it.
	 */
	public void updateHeader() {
		if (getView() != null && selectedIndex >= 0) {
			TextView headerView = (TextView) getView().findViewById(R.id.daily_title);
			final Entry entry = sleepEntries.get(selectedIndex);
			headerView.setText(DateUtil.getDayWithMonthFormatter().format(new Date(entry.startTime + TimeUnit.MINUTES.toMillis(entry.totalMinutes))));
		}
	}

	private void selectNight(int index) {
		if (index >= 0 && index < sleepEntries.size()) {
			selectedIndex = index;
			showNight();
			selectedDataChangedListener.onSelectedDataChanged();
		}
	}

	private void showNight() {
		if (getView() == null || selectedIndex < 0) {
			return;
		}
		final Entry entry = sleepEntries.get(selectedIndex);
		final LinearLayout graph = (LinearLayout) getView().findViewById(R.id.sleep_graph);
		graph.removeAllViews();
		for (int i = 0; i < entry.data.length(); i++) {
			final JSONObject grain = entry.data.optJSONObject(i);
			final View grainView = new View(getActivity());
			grainView.setBackgroundColor(getResources().getColor(TYPE_COLOR_IDS[grain.optInt("type")]));
			graph.addView(grainView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, grain.optInt("minutes")));
		}

		final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getActivity());
		final Date end = new Date(entry.startTime + TimeUnit.MINUTES.toMillis(entry.totalMinutes));
		((TextView) getView().findViewById(R.id.sleep_times)).setText(String.format(getString(R.string.sleep_start_end),
				timeFormat.format(new Date(entry.startTime)), timeFormat.format(end)));
		updateHeader();
	}
}
