/*
 * Shows a help screen with a support email address and a contact button that starts a support
 * email. Subclasses supply the address and the device model, and the step number given at
 * construction goes into that email.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;

public abstract class StillNotWorkingView extends PairingView {
    private int currentStep = 0;

    public StillNotWorkingView(final Context context, final OnPairingAction listener,
                               final int currentStep) {
        super(context, listener);
        this.currentStep = currentStep;
    }

    @Override
    protected void onViewCreation(final Integer... deviceRes) {
        super.onViewCreation(deviceRes);
        // The layout must be added before the address is written into its email_address text view.
        addView(R.layout.still_didnt_work_layout);
        ((TextView) findViewById(R.id.email_address)).setText(getSupportEmailAddress());
    }

    @Override
    protected void setClickables() {
        super.setClickables();
        findViewById(R.id.contact_us).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Address and model are asked of the subclass again at click time rather than kept
                // from view creation.
                PairingFragment.emailSupport(getContext(), currentStep, getSupportEmailAddress(),
                        getDeviceModel());
            }
        });
    }

    @Override
    public PairingView getNextView() {
        return null;
    }

    public abstract String getSupportEmailAddress();

    public abstract String getDeviceModel();
}
