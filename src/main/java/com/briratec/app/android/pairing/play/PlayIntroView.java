/*
 * The opening screen of the Play pairing flow: the shared intro view, shown with the Play name and
 * icon.
 */
package com.briratec.app.android.pairing.play;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.IntroView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class PlayIntroView extends IntroView {

    public PlayIntroView(Context context, OnPairingAction listener) {
        super(context, listener, R.string.play, R.drawable.play_icon);
    }

    @Override
    public PairingView getNextView() {
        // Building this view starts the Bluetooth scan, since PlayBluetoothView's constructor
        // calls startScan.
        return new PlayBluetoothView(getContext(), getListener());
    }
}
