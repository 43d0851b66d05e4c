/*
 * Builds a numeric entry dialog for height, weight or stride, in imperial or metric units, and
 * reports the result to a ReturnValueListener in metric form. The constructor sets a formatted
 * title, then dispatches on the DimensionType to a setUp method that adds one or two prefilled
 * EditText fields and installs the positive-button handler. Each handler parses the fields with
 * the default-locale NumberFormat, converts imperial input to metric through
 * WeightsAndMeasuresUtil, rejects values at or below zero, and calls the listener. Invalid input
 * opens a separate warning dialog, and this dialog is dismissed either way.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.exceptions.BriratecUnexpectedCodePathException;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.text.NumberFormat;
import java.text.ParseException;

public class BriratecDimensionsInputDialog extends BriratecInputDialog {

    /**
     * Called only with a value already converted to the metric unit and greater than zero; it is
     * not called when parsing fails or the value is not positive.
     */
    public interface ReturnValueListener {

        public void onValidInputSubmitted (DimensionType type, double valueInMetric);

    }

    /**
     * Each constant holds three string resource ids: a title format, and the unit names for the
     * imperial and metric variants.
     */
    public enum DimensionType {

        HEIGHT (R.string.enter_height, R.string.feet_and_inches, R.string.centimeters),
        WEIGHT (R.string.enter_weight, R.string.pounds, R.string.kilograms),
        STRIDE (R.string.enter_stride, R.string.feet_and_inches, R.string.centimeters);

        int titleFormatter;
        int titleImperialUnits;
        int titleMetricUnits;

        DimensionType(int titleFormatter, int titleImperialUnits,
                      int titleMetricUnits) {
            this.titleFormatter = titleFormatter;
            this.titleImperialUnits = titleImperialUnits;
            this.titleMetricUnits = titleMetricUnits;
        }
    }


    private ReturnValueListener listener;

    /**
     * Builds a bare input dialog with no title, fields, listener or button handler set.
     */
    protected BriratecDimensionsInputDialog(
            Context context
    ) {

        super(context);

    }


    /**
     * unitSystem 1 selects the imperial unit name and fields, and any other value selects metric;
     * existingValueInMetrics prefills the fields after conversion to the displayed unit.
     */
    public BriratecDimensionsInputDialog (
            final Context context,
            DimensionType dimensionType,
            int unitSystem,
            double existingValueInMetrics,
            ReturnValueListener listener
    ) {

        super(context);

        this.listener = listener;

        // The unit name becomes the format argument of the title; for WEIGHT with unitSystem 1,
        // the enter_weight string is formatted with the pounds string.
        setTitle(dimensionType.titleFormatter,
                getContext().getString(unitSystem == 1 ? dimensionType.titleImperialUnits : dimensionType.titleMetricUnits) );


        switch ( dimensionType ) {

            case HEIGHT:
                setUpHeight(unitSystem, existingValueInMetrics);
                break;

            case WEIGHT:
                setUpWeight(unitSystem, existingValueInMetrics);
                break;

            case STRIDE:
                setUpStride(unitSystem, existingValueInMetrics);
                break;

            default:
                // Reached only by a constant with no case above; the exception is logged rather
                // than thrown, so the dialog is left without fields or a button handler.
                Crashlytics.getInstance().core.logException(new BriratecUnexpectedCodePathException("Unknown DimensionType"));

        }

    }

    private void setUpHeight (
            final int unitSystem,
            double existingValueInCentimeters
    ) {

        if ( unitSystem == 1 ) { // Using feet and inches

            // Index 0 holds whole feet and index 1 the remaining inches; both are shown as integer
            // text.
            int[] intArrayWithValuesForFeetAndInches =
                    WeightsAndMeasuresUtil.getImperialHeightComponents(existingValueInCentimeters);

            //This should always be an integer
            String feet = String.valueOf(intArrayWithValuesForFeetAndInches[0]);

            //This should always be an integer
            String inches = String.valueOf(intArrayWithValuesForFeetAndInches[1]);

            final EditText feetText = getNewEditTextFieldWithHeader(getContext().getString(R.string.LOGIN_FEET),
                    feet);
            // TYPE_CLASS_PHONE brings up the phone keypad; the parsing in the handler does not
            // depend on it.
            feetText.setInputType(InputType.TYPE_CLASS_PHONE);
            feetText.setText(feet);
            feetText.setContentDescription(getContext().getString(R.string.set_height_feet_cont_desc));

            final EditText inchesText = getNewEditTextFieldWithHeader(getContext().getString(R.string.LOGIN_INCHES),
                    String.valueOf(inches));
            inchesText.setInputType(InputType.TYPE_CLASS_PHONE);
            inchesText.setText(inches);
            inchesText.setContentDescription(getContext().getResources().getString(R.string.set_height_inch_cont_desc));

            setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // NumberFormat.parse reads the number at the start of the text and throws
                        // ParseException on empty or non-numeric text; intValue then truncates, so
                        // "5.9" in the feet field counts as 5 feet.
                        NumberFormat numberFormat = NumberFormat.getInstance();
                        //This should return an integer
                        int feet = numberFormat.parse(feetText.getText().toString()).intValue();
                        //This should return an integer
                        int inches = numberFormat.parse(inchesText.getText().toString()).intValue();
                        double heightInCentimeters = WeightsAndMeasuresUtil.convertToMetricHeight(feet, inches);
                        // A zero or negative result goes down the same ParseException path, so the
                        // user sees the same number-format warning as for unparseable text.
                        if (heightInCentimeters <= 0)
                            throw new ParseException(null, 0);
                        listener.onValidInputSubmitted(DimensionType.HEIGHT, heightInCentimeters);

                    } catch (ParseException pe) {

                        showNumberFormatExceptionDialog(getContext());

                    } finally {

                        // Runs after both success and failure, so this dialog closes every time
                        // and the entered values are discarded when the warning is shown.
                        dismiss();
                    }
                }
            });

        } else { // Using metric units - a simple input field with cm is ok

            final EditText centimeterText = getNewEditTextFieldWithHeader(getContext().getString(R.string.centimeters_hint),
                    String.valueOf(existingValueInCentimeters));
            centimeterText.setInputType(InputType.TYPE_CLASS_PHONE);
            // The locale formatter drops a zero fraction and keeps at most three fraction digits,
            // so 175.0 is shown as "175"; the handler parses with the same locale, so the shown
            // text reads back.
            centimeterText.setText(NumberFormat.getInstance().format(existingValueInCentimeters));
            centimeterText.setContentDescription(getContext().getString(R.string.set_centimeter_cont_desc));

            setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // Metric height is taken as a double as entered, with no unit conversion.
                        double height = NumberFormat.getInstance().parse(centimeterText.getText().toString()).doubleValue();
                        if (height <= 0)
                            throw new ParseException(null, 0);
                        listener.onValidInputSubmitted(DimensionType.HEIGHT, height);

                    } catch (ParseException pe) {

                        showNumberFormatExceptionDialog(getContext());

                    } finally {

                        dismiss();
                    }
                }
            });
        }

    }

    private void setUpWeight (
            final int unitSystem,
            double existingValueInKilograms
    ) {

        // Stays empty if the conversion or formatting throws ParseException, so the field is shown
        // blank while the error is only logged.
        String weight = "";

        try {
            weight = NumberFormat.getInstance().format(
                    unitSystem == 1 ? WeightsAndMeasuresUtil.convertToImperialWeight(existingValueInKilograms) : existingValueInKilograms);
        } catch (ParseException pe) {
            Crashlytics.getInstance().core.logException(pe);
        }

        // Weight uses one field with a scale icon and no header, unlike the header fields of
        // height and stride.
        final EditText weightField = getNewEditTextField(0, R.drawable.icon_scale);
        weightField.setInputType(InputType.TYPE_CLASS_PHONE);
        weightField.setText(weight);
        weightField.setContentDescription(getContext().getString(R.string.set_weight_cont_desc));

        setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    double weightInKilograms = NumberFormat.getInstance().parse(weightField.getText().toString())
                            .doubleValue();
                    // In imperial mode the parsed number is treated as pounds and converted here;
                    // metric input passes through unchanged, and the positivity check then applies
                    // to the converted value.
                    weightInKilograms = unitSystem == 1 ? WeightsAndMeasuresUtil.convertToMetricWeight(weightInKilograms) : weightInKilograms;
                    if (weightInKilograms <= 0)
                        throw new ParseException(null, 0);
                    listener.onValidInputSubmitted(DimensionType.WEIGHT, weightInKilograms);
                } catch (ParseException pe) {
                    showNumberFormatExceptionDialog(getContext());
                } finally {
                    dismiss();
                }
            }
        });

    }

    /**
     * Mirrors setUpHeight, differing only in the DimensionType reported and the content
     * descriptions; in imperial mode stride reuses the height helpers to split and join feet and
     * inches.
     */
    private void setUpStride (
            int unitSystem,
            double existingValueInMetrics
    ) {

        if ( unitSystem == 1 ) { // Using feet and inches

            int[] intArrayWithValuesForFeetAndInches =
                    WeightsAndMeasuresUtil.getImperialHeightComponents(existingValueInMetrics);// This is a technicality, as the method is a conversion between Metric and Imperial, so it's more of a conversion between Different units

            //This should always be an integer
            String feet = String.valueOf(intArrayWithValuesForFeetAndInches[0]);

            //This should always be an integer
            String inches = String.valueOf(intArrayWithValuesForFeetAndInches[1]);

            final EditText feetText = getNewEditTextFieldWithHeader(getContext().getString(R.string.LOGIN_FEET),
                    feet);
            feetText.setInputType(InputType.TYPE_CLASS_PHONE);
            feetText.setText(feet);
            feetText.setContentDescription(getContext().getString(R.string.set_stride_feet_cont_desc));

            final EditText inchesText = getNewEditTextFieldWithHeader(getContext().getString(R.string.LOGIN_INCHES),
                    String.valueOf(inches));
            inchesText.setInputType(InputType.TYPE_CLASS_PHONE);
            inchesText.setText(inches);
            inchesText.setContentDescription(getContext().getString(R.string.set_stride_inch_cont_desc));

            setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        NumberFormat numberFormat = NumberFormat.getInstance();
                        //This should return an integer
                        int feet = numberFormat.parse(feetText.getText().toString()).intValue();
                        //This should return an integer
                        int inches = numberFormat.parse(inchesText.getText().toString()).intValue();
                        double strideInCentimeters = WeightsAndMeasuresUtil.convertToMetricHeight(feet, inches);// This is a technicality, as the method is a conversion between Metric and Imperial, so it's more of a conversion between Different units
                        if (strideInCentimeters <= 0)
                            throw new ParseException(null, 0);
                        listener.onValidInputSubmitted(DimensionType.STRIDE, strideInCentimeters);

                    } catch (ParseException pe) {

                        showNumberFormatExceptionDialog(getContext());

                    } finally {

                        dismiss();
                    }
                }
            });

        } else { // Using metric units

            final EditText centimeterText = getNewEditTextFieldWithHeader(getContext().getString(R.string.centimeters_hint),
                    String.valueOf(existingValueInMetrics));
            centimeterText.setInputType(InputType.TYPE_CLASS_PHONE);
            // Formatted like the height field, so 80.0 is shown as "80".
            centimeterText.setText(NumberFormat.getInstance().format(existingValueInMetrics));
            centimeterText.setContentDescription(getContext().getString(R.string.set_stride_cm_cont_desc));

            setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        double strideInCentimeters = NumberFormat.getInstance().parse(centimeterText.getText().toString()).doubleValue();
                        if (strideInCentimeters <= 0)
                            throw new ParseException(null, 0);
                        listener.onValidInputSubmitted(DimensionType.STRIDE, strideInCentimeters);

                    } catch (ParseException pe) {

                        showNumberFormatExceptionDialog(getContext());

                    } finally {

                        dismiss();
                    }
                }
            });
        }

    }

    /**
     * Performs the same steps as BriratecInfoDialog.showNumberFormatExceptionErrorDialog.
     */
    private void showNumberFormatExceptionDialog(
            Context context
    ) {

        // The warning dialog is shown from the catch block, before this dialog is dismissed in the
        // finally block, and it is a separate dialog on the same context, so dismissing this one
        // does not close it.
        BriratecInfoDialog dialog = new BriratecInfoDialog(context);
        dialog.setWarningMode();
        dialog.setMessage(R.string.number_format_exception);
        dialog.show();
    }
}
