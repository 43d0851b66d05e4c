/*
 * Fusion update check: the shared check view reports its result through callbacks, and each
 * callback picks the following screen, stores it in mNext and then asks the listener to advance.
 * getNextView simply returns that stored screen, so it is null until a callback has run. Back
 * returns null.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

public class FusionCheckUpdatesView extends CheckUpdatesView {

    /**
     * Set only by the two callbacks below and read by getNextView; it is written before each
     * notifyNextClicked call so the chosen screen is already in place.
     */
    private PairingView mNext;

    public FusionCheckUpdatesView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.briratec, R.string.fusion, R.drawable.meet_fusion);
    }

    @Override
    public void onUpdateFound(boolean available) {
        if (available) {
            mNext = new FusionUpdatingView(getContext(), getListener());
        } else {
            // Build flavor check: only the "acerRedesign" flavor shows the up-to-date screen
            if ("actiiv".equals("acerRedesign")) {
                mNext = new FusionUpToDateView(getContext(), getListener());
            } else {
                mNext = new FusionConnectedView(getContext(), getListener());
            }
        }
        notifyNextClicked();
    }

    @Override
    public void onUnableToSearchUpdates(String reason) {
        // The failure reason is handed on to the next screen's constructor.
        mNext = new FusionUnableToCompleteUpdateView(getContext(), getListener(), reason);
        notifyNextClicked();
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        return mNext;
    }
}
