package com.briratec.app.util;

import android.content.Context;

import com.briratec.app.android.R;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Conversions between the stored metric values (height and stride in centimeters, weight in
 * kilograms, distance in kilometers) and imperial ones, and their display strings.
 * units: 0 metric, 1 imperial.
 */
public class WeightsAndMeasuresUtil {

    private static final double CM_PER_INCH = 2.54;
    private static final double KG_PER_POUND = 0.45359237;
    private static final double KM_PER_MILE = 1.609344;

    public static double convertToMetricKm(double miles) {
        return miles * KM_PER_MILE;
    }

    public static double convertToImperialMiles(double km) {
        return km / KM_PER_MILE;
    }

    /**
     * @return {feet, inches}, the inches rounded to whole ones
     */
    public static int[] getImperialHeightComponents(double centimeters) {
        int totalInches = (int) Math.round(centimeters / CM_PER_INCH);
        return new int[] {totalInches / 12, totalInches % 12};
    }

    public static double convertToMetricHeight(int feet, int inches) {
        return (feet * 12 + inches) * CM_PER_INCH;
    }

    /**
     * Pounds rounded to one decimal place through the locale's number format, which is why it
     * can throw ParseException.
     */
    public static double convertToImperialWeight(double kilograms) throws ParseException {
        return NumberFormat.getInstance().parse(
                NumberFormatterUtil.getOneDecimalPlaceString(kilograms / KG_PER_POUND)).doubleValue();
    }

    public static double convertToMetricWeight(double pounds) {
        return pounds * KG_PER_POUND;
    }

    public static String getHeightString(Context context, int units, double centimeters) {
        return getLengthString(context, units, centimeters);
    }

    public static String getStrideString(Context context, int units, double centimeters) {
        return getLengthString(context, units, centimeters);
    }

    public static String getWeightString(Context context, int units, double kilograms) {
        if (units == 1) {
            return context.getString(R.string.weight_imperial_format,
                    NumberFormatterUtil.getOneDecimalPlaceString(kilograms / KG_PER_POUND));
        }
        return context.getString(R.string.weight_metric_format, NumberFormatterUtil.getOneDecimalPlaceString(kilograms));
    }

    private static String getLengthString(Context context, int units, double centimeters) {
        if (units == 1) {
            int[] feetAndInches = getImperialHeightComponents(centimeters);
            return context.getString(R.string.length_imperial_format, feetAndInches[0], feetAndInches[1]);
        }
        return context.getString(R.string.length_metric_format, NumberFormatterUtil.getOneDecimalPlaceString(centimeters));
    }
}
