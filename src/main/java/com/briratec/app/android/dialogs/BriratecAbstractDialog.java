package com.briratec.app.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.briratec.app.android.R;

/**
 * Base of the app's dialogs. The layout must have the positive_button and negative_button views;
 * both stay hidden until a listener is set.
 */
public abstract class BriratecAbstractDialog extends Dialog {

    protected BriratecAbstractDialog(
            Context context,
            int layout
    ) {

        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        setPositiveButton(null);
        setNegativeButton(null);

    }

    /**
     * A null listener hides the button.
     */
    public void setPositiveButton (
            View.OnClickListener onClickListener
    ) {

        setButton(R.id.positive_button, onClickListener);

    }

    public void setNegativeButton (
            View.OnClickListener onClickListener
    ) {

        setButton(R.id.negative_button, onClickListener);

    }

    private void setButton (
            int viewId,
            View.OnClickListener onClickListener
    ) {

        View button = findViewById(viewId);
        button.setOnClickListener(onClickListener);
        button.setVisibility( onClickListener != null ? View.VISIBLE : View.GONE );

    }

    /**
     * A listener that only dismisses the given dialog.
     */
    public static View.OnClickListener getDefaultButtonListener (
            final Dialog dialog
    ) {

        return new View.OnClickListener() {
            @Override public void onClick (
                    View v
            ) {
                dialog.dismiss();
            }
        };

    }

}
