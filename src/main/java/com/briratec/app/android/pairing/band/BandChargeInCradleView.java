package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ChargeInCradleView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Cradle step of the band flow. Back returns to the intro and next goes on to syncing.
 */
@SuppressLint("ViewConstructor")
public class BandChargeInCradleView extends ChargeInCradleView {
    public BandChargeInCradleView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.band, R.drawable.band_charge, R.string.PAIRING_BAND_URL_LIGHTS);
    }

    @Override
    public PairingView getBackView() {
        return new BandIntroView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new BandSyncView(getContext(), getListener());
    }
}
