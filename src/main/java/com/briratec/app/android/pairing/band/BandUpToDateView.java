/*
 * Band variant of the up-to-date screen, showing the band name and large image through the shared
 * view. It has no back target and returns null, and its next step is the wearing and sizing
 * screen.
 */
package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

@SuppressLint("ViewConstructor")
public class BandUpToDateView extends UpToDateView {

    public BandUpToDateView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.band, R.drawable.band_big);
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        return new BandWearingAndSizingView(getContext(), getListener());
    }
}
