/*
 * Screen for a device that needs no update, with the activity-monitor title and image. Next goes
 * to the wearing-and-sizing view and back returns null.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

public class WalgreensUpToDateView extends UpToDateView {

    public WalgreensUpToDateView(Context pContext, OnPairingAction listener) {
        super(pContext, listener, R.string.activity_monitor, R.drawable.image_fusion);
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        return new WalgreensWearingAndSizingView(getContext(), getListener());
    }

}
