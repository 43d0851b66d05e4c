/*
 * Charge-in-cradle step of this pairing flow. It reuses the parent screen with the
 * activity-monitor title, the cradle image and a finish-URL string, and hides the to_begin view
 * once the screen is built. Back leads to the intro view and next leads to the sync view.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;
import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ChargeInCradleView;
import com.briratec.app.android.pairing.PairingView;

public class WalgreensChargeInCradleView extends ChargeInCradleView {

    protected WalgreensChargeInCradleView(Context pContext, OnPairingAction listener) {
        super(pContext, listener, R.string.activity_monitor, R.drawable.cradle_monitor, R.string.PAIRING_TOUCH_URL_FINISHED);
    }

    @Override
    public void onViewCreation(Integer... params) {
        super.onViewCreation(params);

        // This runs after super.onViewCreation so the layout exists and findViewById can locate
        // to_begin; calling it earlier could return null.
        findViewById(R.id.to_begin).setVisibility(View.GONE);
    }

    @Override
    public PairingView getBackView() {
        return new WalgreensIntroView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new WalgreensSyncView(getContext(), getListener());
    }

}
