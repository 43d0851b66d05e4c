/*
 * Band variant of the wearing and sizing screen that passes only the band name to the shared view.
 * Both back and next return null, so this screen names no further step in either direction.
 */
package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.WearingAndSizingView;

@SuppressLint("ViewConstructor")
public class BandWearingAndSizingView extends WearingAndSizingView {
    public BandWearingAndSizingView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.band);
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        return null;
    }
}
