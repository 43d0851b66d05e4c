package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

@SuppressLint("ViewConstructor")
public class BandUpdatingView extends UpdatingView {
    public BandUpdatingView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.briratec, R.string.band, R.drawable.band_big, R.drawable.logo_band_grid);
    }

    @Override
    public PairingView getDefaultNextView() {
        return new BandUpToDateView(getContext(), getListener());
    }

    /**
     * There is no band failure screen; the update screen has already shown the error, so the
     * flow goes on to the connected step.
     */
    @Override
    public void onUpdateFailed(String error) {
        mNext = new BandConnectedView(getContext(), getListener());
        notifyNextClicked();
    }
}
