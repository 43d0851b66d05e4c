package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectingView;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.sdk.datatypes.ConnectionStage;

/**
 * The band has no code to type, so this step scans and connects the closest band it finds. With
 * several bands close by, the user picks one from the list instead.
 */
@SuppressLint("ViewConstructor")
public class BandConnectingView extends ConnectingView {

    public BandConnectingView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.band, R.drawable.band_charge);
        // Posted from here, as the runnable field is not set yet while onViewCreation runs.
        startScan();
        postDelayed(checkPeripherals, CREATE_DELAY);
    }

    @Override
    protected void onViewCreation(Integer... args) {
        super.onViewCreation(args);
        showFirstAnimation();
    }

    /**
     * Looks at the scan results once the bands close by have had time to answer.
     */
    private final Runnable checkPeripherals = new Runnable() {
        @Override
        public void run() {
            switch (getAdapterState()) {
                case NO_DEVICES:
                    // Still scanning; a scan that times out reports a SCANNING failure.
                    postDelayed(this, CREATE_DELAY);
                    break;
                case TOO_MANY_DEVICES:
                    // The list's positive button starts the connection.
                    notifyShowPeripherals();
                    break;
                case ONE_DEVICE:
                    showDeviceName(connectClosestDevice());
                    break;
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(checkPeripherals);
    }

    @Override
    public void onConnectionFailed(ConnectionStage connectionStage) {
        // There is no not-found screen for the band, so every stage leads to support.
        mNext = new BandStillNotWorkingView(getContext(), getListener(), getCurrentStep());
        notifyNextClicked();
    }

    @Override
    public PairingView getBackView() {
        return new BandSyncView(getContext(), getListener());
    }
}
