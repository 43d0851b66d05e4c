/*
 * Charging step that shows the parent charge screen with the activity-monitor title and charge
 * image. Back returns to the cradle step and next goes to the sync view.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ChargeView;
import com.briratec.app.android.pairing.PairingView;

public class WalgreensChargeView extends ChargeView {

    public WalgreensChargeView(Context pContext, OnPairingAction listener) {
        super(pContext, listener, R.string.activity_monitor, R.drawable.charge_fusion);
    }

    @Override
    public PairingView getBackView() {
        return new WalgreensChargeInCradleView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new WalgreensSyncView(getContext(), getListener());
    }

}
