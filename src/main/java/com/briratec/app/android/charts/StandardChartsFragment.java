/*
 * Displays a horizontally scrolling chart of ActivityData entries, one metric at a time, inside a
 * ChartHorizontalListView. The arguments bundle supplies the user, the data array, a per-metric
 * best entry and the ordinal of the chart type. onActivityCreated builds the ChartArrayAdapter
 * from these and wires up the list, then scrolls to the end twice: once straight away and once
 * from a posted Runnable. refreshChartWithType switches the metric later and sets a superscript
 * ratio of the daily average to the range best. getMiddleValue reads the entry at the list's
 * middle position for the current metric.
 */
package com.briratec.app.android.charts;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.ChartHorizontalListView;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;

public class StandardChartsFragment extends Fragment {
	private ChartHorizontalListView graphHorizontalListView ;
	private ChartArrayAdapter chartAdapter;
	private ChartFragment.SelectedDataChangedListener selectedDataChangedListener;
	/**
	 * Starts as the ordinal stored under BUNDLE_CURRENT_TYPE; refreshChartWithType replaces it,
	 * and getMiddleValue switches on it.
	 */
	private ChartArrayAdapter.ChartActivityType currentType;
	/**
	 * Per-metric best over the charted range; getRelevantBest uses it as the denominator of the
	 * superscript ratio.
	 */
	private ActivityData chartRangeBest;
	private User me;
	
	public final static String BUNDLE_CHART_DATA = "chartData";
	public final static String BUNDLE_CHART_RANGE_BEST = "chartRangeBest";
	public final static String BUNDLE_CURRENT_TYPE = "currentType";
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.standard_chart_layout, container, false);
		graphHorizontalListView = (ChartHorizontalListView) view.findViewById(R.id.hlvCustomList);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		

		// The user is read under the literal key "user", not one of the BUNDLE_ constants.
		me = (User) getArguments().getSerializable("user");
		chartRangeBest = (ActivityData) getArguments().getSerializable(BUNDLE_CHART_RANGE_BEST);
		ActivityData[] chartData = (ActivityData[]) getArguments().getSerializable(BUNDLE_CHART_DATA);
		chartAdapter = new ChartArrayAdapter(getActivity(), chartData, chartRangeBest, me);
		// The stored int is used as an index into values(), so it must be a valid ordinal; a
		// missing key gives getInt's default of 0, the first constant.
		currentType = ChartArrayAdapter.ChartActivityType.values()[getArguments().getInt(BUNDLE_CURRENT_TYPE)];
		
		// The header is attached only when the fragment's view exists.
		if (getView() != null) {
			TextView headerView = (TextView)getView().findViewById(R.id.daily_title); 
			graphHorizontalListView.setHeaderView(headerView);
		}
		
		chartAdapter.setMotionType(currentType);
		// The listener field is read only here, so setSelectedDataChangedListener has to be called
		// before onActivityCreated for the list to receive it.
		graphHorizontalListView.addListener(selectedDataChangedListener);
		graphHorizontalListView.setCurrentType(currentType);
		graphHorizontalListView.setAdapter(chartAdapter);
		graphHorizontalListView.scrollToEnd();

		hackSnap();
	}
	
	private void hackSnap() {
        //Scrolls to the end once more from a delayed handler, after the list has been laid out.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		      graphHorizontalListView.scrollToEnd();
		    }
		  }, 1);
	}
	
	public void refreshChartWithType(ChartArrayAdapter.ChartActivityType type){
		currentType = type;
		// Before onCreateView the list is null and only currentType is stored; onActivityCreated
		// then reassigns currentType from the arguments.
		if(graphHorizontalListView != null) {
			graphHorizontalListView.setCurrentType(currentType);
			updateDisplayFromType(type);
	        // Every link to the daily-average entry is checked here because getRelevantAverage
	        // dereferences it without checks.
	        if(me != null && me.getMotionState() != null && me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE) != null) {
	        	//if have av data show the superscript
	        	double avOfRelevantType = getRelevantAverage(type);
	        	// Both helpers return -1 when they find nothing, so this check skips the
	        	// superscript in that case; e.g. an average of 5000 steps against a best of 10000
	        	// gives a ratio of 0.5.
	        	if(avOfRelevantType > 0 && getRelevantBest(type) > 0) {
		            graphHorizontalListView.setLineSuperScript((float)avOfRelevantType/(float)getRelevantBest(type));
	        	}
	        }
			// The adapter exists only after onActivityCreated, so an earlier call updates just the
			// list's type and superscript.
			if(chartAdapter != null){
				chartAdapter.setMotionType(type);
				graphHorizontalListView.refreshViews();
			}
		}
	}
	
	private void updateDisplayFromType(ChartArrayAdapter.ChartActivityType type){
		//unused for now
	}
	
	public void updateHeaderView(){
		if(graphHorizontalListView != null){
			graphHorizontalListView.updateHeaderView();
		}
	}
	
	public void setSelectedDataChangedListener(ChartFragment.SelectedDataChangedListener selectedDataChangedListener) {
		this.selectedDataChangedListener = selectedDataChangedListener;
	}
	
	/**
	 * Returns -1 when the list is missing, the middle position is outside 0..count-1, or the type
	 * matches no case.
	 */
	public double getMiddleValue(){
		double selectedData = -1;
		if(graphHorizontalListView != null){
			int middlePosition = graphHorizontalListView.getMiddlePosition();
			if(middlePosition >= 0 && middlePosition < chartAdapter.getCount()){
				ActivityData data = chartAdapter.getItem(graphHorizontalListView.getMiddlePosition());
				switch (currentType) {
					case STEP:		
						selectedData = data.getStepCount();
						break;
					case DISTANCE:
						selectedData = data.getDistance();
						break;
					case CALORIE:	
						selectedData = data.getCalories();
						break;
					case MINUTE:	
						// Seconds become minutes for display, e.g. 90 seconds gives 1.5.
						selectedData = data.getActivitySeconds() / 60.0d;
						break;
					case SLEEP:		
						selectedData = data.getSleepMinutes();	
						break;
					case STAIRS:
						selectedData = data.getStairCount();
						break;
					default:
						break;
				}
			}
		}
		return selectedData;
	}
	
	/**
	 * Requires me, its motion state and its daily-average entry to be non-null, which
	 * refreshChartWithType checks before calling this; returns -1 for an unmatched type.
	 */
	private double getRelevantAverage(ChartArrayAdapter.ChartActivityType type){
		double selectedAverage = -1;

        switch (type) {
		case STEP:
	        selectedAverage = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE).getStepCount();
			break;
		case DISTANCE:
	        selectedAverage = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE).getDistance();
			break;
		case CALORIE:
	        selectedAverage = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE).getCalories();
			break;
		case MINUTE:
	        // Kept in seconds, like getRelevantBest's MINUTE case, so the ratio of the two stays
	        // in matching units.
	        selectedAverage = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE).getActivitySeconds();
			break;
		case SLEEP:
	        selectedAverage = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE).getSleepMinutes();	
			break;
		case STAIRS:
	        selectedAverage = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE).getStairCount();
			break;
		default:
			break;
		}
		return selectedAverage;
	}

	/**
	 * Returns -1 when there is no range best or no type.
	 */
	private double getRelevantBest(ChartArrayAdapter.ChartActivityType type){
		double selectedBest = -1;
		
		if(chartRangeBest != null && type != null) {

			switch (type) {
				case STEP:
					selectedBest = chartRangeBest.getStepCount();
					break;
				case DISTANCE:
					selectedBest = chartRangeBest.getDistance();
					break;
				case CALORIE:
					selectedBest = chartRangeBest.getCalories();	
					break;
				case MINUTE:
					selectedBest = chartRangeBest.getActivitySeconds();
					break;
				case SLEEP:
					selectedBest = chartRangeBest.getSleepMinutes();
					break;
				case STAIRS:
					selectedBest = chartRangeBest.getStairCount();
					break;
				default:
					break;
			}		
		}

		return selectedBest;
	}
}
