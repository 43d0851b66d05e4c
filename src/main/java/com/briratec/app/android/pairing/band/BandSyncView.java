/*
 * Band sync step that inflates its layout over the base pairing view and moves forward only when
 * the user taps the next button. Back returns to the cradle step and forward goes to the band
 * connecting view, each a new instance bound to the same listener.
 */
package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class BandSyncView extends PairingView {

    public BandSyncView(Context context, OnPairingAction parent) {
        super(context, parent);
    }

    @Override
    protected void onViewCreation(Integer... args) {
        super.onViewCreation();
        addView(R.layout.band_sync_layout);
    }

    @Override
    protected void setClickables() {
        super.setClickables();

        findViewById(R.id.next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag form of the next notification is used here, whereas the Fusion screens
                // call the no-argument form after their callbacks.
                notifyNextClicked(true);
            }
        });
    }

    @Override
    public PairingView getBackView() {
        return new BandChargeInCradleView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        // A new connecting view is built on every call rather than cached.
        return new BandConnectingView(getContext(), getListener());
    }
}
