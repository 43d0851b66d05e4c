/*
 * First step of the band pairing flow; it gives the base IntroView the band name and large band
 * image, and next leads to the band's cradle charging step.
 */
package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.IntroView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class BandIntroView extends IntroView {
    public BandIntroView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.band, R.drawable.band_big);
    }

    @Override
    public PairingView getNextView() {
        return new BandChargeInCradleView(getContext(), getListener());
    }
}
