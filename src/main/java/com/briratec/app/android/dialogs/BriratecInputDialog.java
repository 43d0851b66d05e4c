package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * Fields are added one below the other in the order they are asked for. It starts without
 * buttons.
 */
public class BriratecInputDialog extends BriratecInfoDialog {

    public BriratecInputDialog (
            Context context
    ) {

        super(context, R.layout.briratec_input_dialog_layout);

    }

    /**
     * Ids of 0 leave out the hint or the icon.
     */
    public EditText getNewEditTextField (
            int hintResId,
            int iconResId
    ) {

        EditText editText = new EditText(getContext());
        if ( hintResId > 0 ) {
            editText.setHint(hintResId);
        }
        editText.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        addInputView(editText);
        return editText;

    }

    /**
     * The header is shown above the field; the second text is the field's hint.
     */
    public EditText getNewEditTextFieldWithHeader (
            String header,
            String hint
    ) {

        TextView headerView = new TextView(getContext());
        headerView.setText(header);
        addInputView(headerView);
        EditText editText = new EditText(getContext());
        editText.setHint(hint);
        addInputView(editText);
        return editText;

    }

    protected void addInputView (
            View view
    ) {

        ((ViewGroup) this.findViewById(R.id.input_fields)).addView(view);

    }

}
