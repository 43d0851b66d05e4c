package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;

import com.briratec.app.android.R;

/**
 * A spinner beside the message. It starts without buttons.
 */
public class BriratecProgressDialog extends BriratecInfoDialog {

    public BriratecProgressDialog (
            Context context
    ) {

        super(context, R.layout.briratec_progress_dialog_layout);

    }

    /**
     * Leaves the message alone, for a dialog that only tells something.
     */
    public void hideProgress (
    ) {

        (this.findViewById(R.id.progress)).setVisibility(View.GONE);

    }

}
