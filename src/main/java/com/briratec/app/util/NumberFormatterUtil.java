/*
 * Turns activity numbers into display strings for goal cards and the step chart. Large counts are
 * shortened in two steps: decimal_symbol_affix receives whole thousands and a tenths digit, then
 * thousand_symbol_affix wraps either that String or a whole-thousands int, so its format must
 * accept both. Smaller positive values are shown plainly, and zero or negative counts give "",
 * except sleep and activity minutes, which are always formatted.
 */
package com.briratec.app.util;

import android.content.Context;
import android.util.Log;

import com.actiiv.app.android.R;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Goal;
import com.briratec.app.model.User;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberFormatterUtil {

	/**
	 * Steps are abbreviated only from 100,000 on; below that they keep every digit, with commas.
	 */
	private static final int STEP_CUTOFF = 100000;
	/**
	 * Also the thousands divisor for steps and chart steps, not only stairs.
	 */
	private static final int STAIR_CUTOFF = 1000;
	private static final int CALORIE_CUTOFF = 1000;
	private static final int CHART_STEP_CUTOFF = 10000;

	/**
	 * formats ints into a string with commas, ex. "1,000" 
	 * 
	 * @param number
	 * @return
	 */
	public static String formatIntWithCommas(int number) {
		NumberFormat formatter = new DecimalFormat("###,###");
		return formatter.format(number);
	}
	
	public static String formatDoubleWithCommasAndDecimals(double number) {
		// At most one fraction digit, none when it is zero: 1234.56 gives "1,234.6" and 1234.0
		// gives "1,234".
		NumberFormat formatter = new DecimalFormat("###,###.#");
		return formatter.format(number);
	}
	
	/**
	 * This formats the value for the goal cards. Some of these goal types need a "k" after the end
	 * to indicate thousand, but some of them don't 
	 * 
	 * @param context
	 * @param ad
	 * @param goalType
	 * @param user
	 * @return
	 */
	public static String formatForChallengeCard(Context context, ActivityData ad, Goal.Category goalType, User user){
		
		String returnString = "";
		switch (goalType){
		case STEP:
			// An exact multiple of 1,000 shows whole thousands, so 200,000 passes 200; otherwise
			// 123,456 passes 123 and 4 (456/100) to the decimal affix. Tenths are truncated, so
			// 123,999 gives 123 and 9.
			if (ad.getStepCount() >= STEP_CUTOFF){
				if (ad.getStepCount()%STAIR_CUTOFF == 0){
					returnString = String.format(context.getString(R.string.thousand_symbol_affix), ad.getStepCount()/STAIR_CUTOFF);
				}else{
					returnString = String.format(context.getString(R.string.decimal_symbol_affix), ad.getStepCount()/STAIR_CUTOFF,(ad.getStepCount()%STAIR_CUTOFF)/100);
					returnString = String.format(context.getString(R.string.thousand_symbol_affix), returnString);
				}
			}else if (ad.getStepCount() > 0){
				returnString = NumberFormatterUtil.formatIntWithCommas(ad.getStepCount());
			}
			break;
		case STAIR:
			// Same scheme from 1,000 stairs: 1,250 gives 1 and 2; 1 to 999 print without commas.
			if (ad.getStairCount() >= STAIR_CUTOFF){
				if (ad.getStairCount()%STAIR_CUTOFF == 0){
					returnString = String.format(context.getString(R.string.thousand_symbol_affix), ad.getStairCount()/STAIR_CUTOFF);
				}else{
					returnString = String.format(context.getString(R.string.decimal_symbol_affix), ad.getStairCount()/STAIR_CUTOFF,(ad.getStairCount()%STAIR_CUTOFF)/100);
					returnString = String.format(context.getString(R.string.thousand_symbol_affix), returnString);
				}
			}else if (ad.getStairCount() > 0){
				returnString = String.valueOf(ad.getStairCount());
			}
			break;
		case DISTANCE:
			if (ad.getDistance() > 0){

				double valueInKm;
				Log.i("INFO", "formatting value " + ad.getDistance());
				// With no user or profile, or units 0, the distance goes through
				// convertToMetricKm; any other units value shows the stored distance as is.
				if (user == null || user.getProfile() == null) {
					valueInKm = WeightsAndMeasuresUtil.convertToMetricKm(ad.getDistance());
				}else{
					if (user.getProfile().getUnits() == 0){
						valueInKm = WeightsAndMeasuresUtil.convertToMetricKm(ad.getDistance());
					}else{
						valueInKm = ad.getDistance();
					}
				}
				// Up to two decimals with trailing zeros dropped: 3.14159 gives "3.14" and 2.5
				// gives "2.5".
				DecimalFormat twoDForm = new DecimalFormat("#.##");
				returnString = twoDForm.format(valueInKm);
			}
			break;
		case CALORIE:
			if (ad.getCalories() >= CALORIE_CUTOFF){
				if (ad.getCalories()%CALORIE_CUTOFF == 0){
					returnString = String.format(context.getString(R.string.thousand_symbol_affix), ad.getCalories()/CALORIE_CUTOFF);
				}else{
					// 2,480 calories give 2 and 4; below 1,000, the fractional part is cut off.
					returnString = String.format(context.getString(R.string.decimal_symbol_affix), (int)(ad.getCalories()/CALORIE_CUTOFF),(int)((ad.getCalories()%CALORIE_CUTOFF)/100));
					returnString = String.format(context.getString(R.string.thousand_symbol_affix), returnString);
				}
				
			}else if (ad.getCalories() > 0){
				returnString = String.valueOf((int)ad.getCalories());
			}
			break;
		case SLEEP:
			// 450 minutes give 7 hours and 30 minutes for the sleep format.
			int hoursSlept = ad.getSleepMinutes()/60;
			int leftoverMinutesSlept = ad.getSleepMinutes()%60;
			returnString = String.format(context.getResources().getString(R.string.sleep_progress_format), hoursSlept, leftoverMinutesSlept);
			break;
		case ACTIVITY_MINUTES:
			// The cast applies to the seconds before the division, so 150 seconds give 2 minutes.
			returnString = String.valueOf(((int)ad.getActivitySeconds()/60));
			break;
		}
		
		return returnString;
	}

	public static String getOneDecimalPlaceString(double originalValue){
		// 7.46 gives "7.5" and 7.0 gives "7".
		DecimalFormat twoDForm = new DecimalFormat("#.#");
		return twoDForm.format(originalValue);
	}

	/**
	 * convert goal minutes into hours, and return the string representation with one decimal place
	 * @param sleepGoalMinutes
	 * @return
	 */
	public static String getHoursForSleepGoal(double sleepGoalMinutes){
		// 450 minutes give 7.5 hours, shown as "7.5".
		double sleepGoalHours = sleepGoalMinutes/60.0f;
		return getOneDecimalPlaceString(sleepGoalHours);
	}
	
	/**
	 * This formats the value so it's more suitable for presentation on the step chart.
	 * 
	 * @param context
	 * @param steps
	 * @return
	 */
	public static String formatStepsForChart(Context context, int steps){
		String returnString = "";
		// The chart abbreviates from 10,000 instead of 100,000, so 12,345 steps give 12 and 3.
		if (steps >= CHART_STEP_CUTOFF){
			if (steps%STAIR_CUTOFF == 0){
				returnString = String.format(context.getString(R.string.thousand_symbol_affix), steps/STAIR_CUTOFF);
			}else{
				returnString = String.format(context.getString(R.string.decimal_symbol_affix), steps/STAIR_CUTOFF, (steps%STAIR_CUTOFF)/100);
				returnString = String.format(context.getString(R.string.thousand_symbol_affix), returnString);
			}
		}else if (steps > 0){
			returnString = formatIntWithCommas(steps);
		}
		
		return returnString;
	}
}
