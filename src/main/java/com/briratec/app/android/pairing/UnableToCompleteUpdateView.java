/*
 * Shows the screen for a failed device update, naming the device in its description and offering a
 * try again button that signals the next step. When an error code is given, the header and
 * description switch to an error message that includes that code.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;

public abstract class UnableToCompleteUpdateView extends PairingView {
    public UnableToCompleteUpdateView(final Context context, final OnPairingAction listener,
                                      final int deviceRes, final String errorCode) {
        super(context, listener, deviceRes);
        // A null errorCode leaves the default header and description in place.
        showError(errorCode);
    }

    @Override
    protected void onViewCreation(final Integer... deviceRes) {
        super.onViewCreation();
        // The description then formats deviceRes[0] as a string resource for the device name, so
        // at least one id must be passed.
        addView(R.layout.unable_to_complete_update_layout);
        ((TextView) findViewById(R.id.desc)).setText(String.format(getResources().getString(
                R.string.unable_to_complete_update_desc_2), getResources().getString(deviceRes[0])));
    }

    protected void showError(String errorNum) {
        if (errorNum != null) {
            ((TextView) findViewById(R.id.header)).setText(R.string.ota_error_header);
            // The error number is formatted into the description string, replacing the
            // device-based text.
            String desc = String.format(getContext().getString(R.string.ota_error_desc), errorNum);
            ((TextView) findViewById(R.id.desc)).setText(desc);
        }
    }

    @Override
    protected void setClickables() {
        super.setClickables();
        findViewById(R.id.try_again).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyNextClicked();
            }
        });
    }
}
