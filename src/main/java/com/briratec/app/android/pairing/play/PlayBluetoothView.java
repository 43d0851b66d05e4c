package com.briratec.app.android.pairing.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;

/**
 * Asks the user to switch on the Play and keep it close. Scanning starts as the step opens; next
 * shows the list of devices found, and choosing one connects it and moves on.
 */
@SuppressLint("ViewConstructor")
public class PlayBluetoothView extends PairingView {

    public PlayBluetoothView(Context context, OnPairingAction listener) {
        super(context, listener);
        startScan();
    }

    @Override
    protected void onViewCreation(Integer... data) {
        super.onViewCreation();
        addView(R.layout.play_bluetooth_layout);
    }

    @Override
    protected void setClickables() {
        super.setClickables();
        findViewById(R.id.next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyShowPeripherals();
            }
        });
    }

    @Override
    public PairingView getBackView() {
        return new PlayIntroView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new PlayConnectingView(getContext(), getListener());
    }
}
