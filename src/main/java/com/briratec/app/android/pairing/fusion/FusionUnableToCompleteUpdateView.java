/*
 * The Fusion's update-failure screen, built on the shared one from the Fusion name string and the
 * error text. Both navigation directions lead back to a Fusion update check.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UnableToCompleteUpdateView;

/**
 * Update failure screen. Back and next both start a new update check.
 */
public class FusionUnableToCompleteUpdateView extends UnableToCompleteUpdateView {
    public FusionUnableToCompleteUpdateView(Context context, OnPairingAction parent, String error) {
        super(context, parent, R.string.fusion, error);
    }

    @Override
    public PairingView getBackView() {
        // A new check view is built on each call, so a retry runs a new check rather than going
        // back to an earlier screen.
        return new FusionCheckUpdatesView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new FusionCheckUpdatesView(getContext(), getListener());
    }
}
