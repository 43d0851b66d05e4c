/*
 * Band variant of the connected screen that passes the band name and large band image to the
 * shared connected view. Back and next return the same target, so either direction lands on the
 * wearing and sizing step.
 */
package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectedView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class BandConnectedView extends ConnectedView {
    public BandConnectedView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.band, R.drawable.band_big);
    }

    @Override
    public PairingView getBackView() {
        return new BandWearingAndSizingView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new BandWearingAndSizingView(getContext(), getListener());
    }
}
