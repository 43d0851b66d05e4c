package com.briratec.app.android.dialogs;

import android.content.Context;
import android.widget.DatePicker;

import com.briratec.app.android.R;

/**
 * A date picker with a positive button; the caller reads the date from getDatePicker.
 */
public class BriratecDatePickerDialog extends BriratecAbstractDialog {

    public BriratecDatePickerDialog (
            Context context
    ) {

        super(context, R.layout.briratec_date_picker_dialog_layout);

    }

    public DatePicker getDatePicker (
    ) {

        return (DatePicker) this.findViewById(R.id.date_picker);

    }

}
