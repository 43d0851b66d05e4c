/*
 * Screen shown after a device connects. Both back and next build a new wearing-and-sizing view, so
 * either action moves to the same screen.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectedView;
import com.briratec.app.android.pairing.PairingView;

public class WalgreensConnectedView extends ConnectedView {

    public WalgreensConnectedView(Context pContext, OnPairingAction listener) {
        super(pContext, listener, R.string.activity_monitor, R.drawable.image_fusion);
    }

    @Override
    public PairingView getBackView() {
        return new WalgreensWearingAndSizingView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new WalgreensWearingAndSizingView(getContext(), getListener());
    }
}
