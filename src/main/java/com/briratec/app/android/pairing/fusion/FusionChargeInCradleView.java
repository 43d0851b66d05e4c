/*
 * Cradle charging step of the fusion pairing flow; it passes the fusion name, the charging image
 * and a URL string resource to the base view. Back returns to the fusion intro and next goes on to
 * syncing.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ChargeInCradleView;
import com.briratec.app.android.pairing.PairingView;

public class FusionChargeInCradleView extends ChargeInCradleView {
    public FusionChargeInCradleView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.fusion, R.drawable.fusion_charge, R.string.PAIRING_TOUCH_URL_FINISHED);
    }

    @Override
    public PairingView getBackView() {
        return new FusionIntroView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new FusionSyncView(getContext(), getListener());
    }
}
