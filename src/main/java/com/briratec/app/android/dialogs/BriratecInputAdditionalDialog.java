package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;

/**
 * An input dialog that also takes a view of the caller's own, such as a radio group or a list.
 */
public class BriratecInputAdditionalDialog extends BriratecInputDialog {

    public BriratecInputAdditionalDialog (
            Context context
    ) {

        super(context);

    }

    /**
     * Added below any fields already asked for.
     */
    public void setAdditionalContent (
            View view
    ) {

        addInputView(view);

    }

}
