/*
 * Alert dialog built on the info dialog, using its own layout and adding setters that attach a
 * click listener and a button label in one call.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;

public class BriratecAlertDialog extends BriratecInfoDialog {

    public BriratecAlertDialog(
            Context context
    ) {

      this(context, R.layout.briratec_alert_message_dialog_layout);

    }

    protected BriratecAlertDialog(
            Context context,
            int layout
    ) {

        super(context, layout);

    }

    public void setPositiveButtonAndText (
            int text,
            View.OnClickListener onClickListner
    ) {

        // The label is a string resource id and is set after the listener; the view with the
        // button id is cast to TextView.
        setPositiveButton(onClickListner);
        ((TextView)findViewById(R.id.positive_button)).setText(text);

    }

    public void setNegativeButtonAndText (
            int text,
            View.OnClickListener onClickListener
    ) {

        setNegativeButton(onClickListener);
        ((TextView)findViewById(R.id.negative_button)).setText(text);

    }


}
