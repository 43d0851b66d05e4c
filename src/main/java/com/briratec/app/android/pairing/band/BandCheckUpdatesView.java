package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class BandCheckUpdatesView extends CheckUpdatesView {

    private PairingView mNext;

    public BandCheckUpdatesView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.briratec, R.string.band, R.drawable.band_big);
    }

    @Override
    public void onUpdateFound(boolean hasUpdate) {
        if (hasUpdate) {
            mNext = new BandUpdatingView(getContext(), getListener());
        } else {
            mNext = new BandConnectedView(getContext(), getListener());
        }
        notifyNextClicked();
    }

    /**
     * The band is paired by now, so a failed search moves on as if it were up to date; the
     * service checks again on a later connection.
     */
    @Override
    public void onUnableToSearchUpdates(String error) {
        Log.w(TAG, "Band update search failed: " + error);
        mNext = new BandConnectedView(getContext(), getListener());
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
