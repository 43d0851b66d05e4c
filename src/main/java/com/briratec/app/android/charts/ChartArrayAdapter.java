package com.briratec.app.android.charts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.briratec.app.android.R;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.User;
import com.briratec.app.util.WeightsAndMeasuresUtil;

/**
 * One bar per day of chart data. A bar's height is the day's value for the current type as a
 * share of the range best. Bars are drawn with the
 * transparent drawable; ChartHorizontalListView gives the centred bar the solid one.
 */
public class ChartArrayAdapter extends ArrayAdapter<ActivityData> {

	private final ActivityData rangeBest;
	private ChartActivityType motionType = ChartActivityType.STEP;

	public enum ChartActivityType {
		STEP(R.string.steps, R.color.steps_start, R.drawable.foot_icon, R.color.steps_circle, R.drawable.chart_bar_steps, R.drawable.chart_bar_steps_transparent),
		STAIRS(R.string.TILES_STAIRS_TITLE, R.color.stairs_start, R.drawable.stairs_icon, R.color.stairs_circle, R.drawable.chart_bar_stairs, R.drawable.chart_bar_stairs_transparent),
		DISTANCE(R.string.TILES_DISTANCE_METRIC_TITLE, R.color.distance_start, R.drawable.distance_icon, R.color.distance_circle, R.drawable.chart_bar_distance, R.drawable.chart_bar_distance_transparent),
		MINUTE(R.string.minutes, R.color.minutes_start, R.drawable.minutes_icon, R.color.minutes_circle, R.drawable.chart_bar_minutes, R.drawable.chart_bar_minutes_transparent),
		CALORIE(R.string.calories, R.color.calories_start, R.drawable.calorie_icon, R.color.calories_circle, R.drawable.chart_bar_calories, R.drawable.chart_bar_calories_transparent),
		SLEEP(R.string.TILES_SLEEP_TITLE, R.color.sleep_start, R.drawable.sleep_icon, R.color.sleep_circle, R.drawable.chart_bar_sleep, R.drawable.chart_bar_sleep_transparent);

		private final int titleId;
		private final int pageColorId;
		private final int iconId;
		private final int colorId;
		private final int drawableBarId;
		private final int drawableTransparentBarId;

		ChartActivityType(int titleId, int pageColorId, int iconId, int colorId, int drawableBarId, int drawableTransparentBarId) {
			this.titleId = titleId;
			this.pageColorId = pageColorId;
			this.iconId = iconId;
			this.colorId = colorId;
			this.drawableBarId = drawableBarId;
			this.drawableTransparentBarId = drawableTransparentBarId;
		}

		public int getTitleId() {
			return titleId;
		}

		public int getPageColorId() {
			return pageColorId;
		}

		public int getIconId() {
			return iconId;
		}

		public int getColorId() {
			return colorId;
		}

		public int getDrawableBarId() {
			return drawableBarId;
		}

		public int getDrawableTransparentBarId() {
			return drawableTransparentBarId;
		}

		/**
		 * The goal in the unit the chart values have: minutes for MINUTE and SLEEP, miles for
		 * DISTANCE (activity distance is kept in miles, the goal in km).
		 */
		public double getGoal(User user) {
			switch (this) {
				case STAIRS:
					return user.getGoalStairs();
				case DISTANCE:
					return WeightsAndMeasuresUtil.convertToImperialMiles(user.getGoalDistance());
				case MINUTE:
					return user.getGoalMinutes();
				case CALORIE:
					return user.getGoalCalories();
				case SLEEP:
					return user.getGoalSleep();
				default:
					return user.getGoalSteps();
			}
		}

		/* The day's value in the same unit as the range best of this type. */
		double getValue(ActivityData data) {
			switch (this) {
				case STAIRS:
					return data.getStairCount();
				case DISTANCE:
					return data.getDistance();
				case MINUTE:
					return data.getActivitySeconds();
				case CALORIE:
					return data.getCalories();
				case SLEEP:
					return data.getSleepMinutes();
				default:
					return data.getStepCount();
			}
		}
	}

	public static class Holder {
		View barView;
		int position;

		public int getPosition() {
			return position;
		}
	}

	public ChartArrayAdapter(Context context, ActivityData[] data, ActivityData rangeBest, User user) {
		super(context, R.layout.chart_item, data);
		this.rangeBest = rangeBest;
	}

	public void setMotionType(ChartActivityType motionType) {
		this.motionType = motionType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.chart_item, parent, false);
			holder = new Holder();
			holder.barView = convertView.findViewById(R.id.barView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.position = position;

		ActivityData data = getItem(position);
		double best = motionType.getValue(rangeBest);
		// The bar takes its share of the item's weightSum of 1; a range with no activity draws no
		// bars.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.barView.getLayoutParams();
		params.weight = best > 0 ? (float) Math.min(1.0, motionType.getValue(data) / best) : 0f;
		holder.barView.setLayoutParams(params);
		holder.barView.setBackgroundResource(motionType.getDrawableTransparentBarId());
		return convertView;
	}
}
