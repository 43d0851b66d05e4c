package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.NotFoundView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Shown when scanning for the typed code fails. Back starts again at the cradle step; next leads
 * to support.
 */
public class FusionNotFoundView extends NotFoundView {
    public FusionNotFoundView(Context context, OnPairingAction parent, String code) {
        super(context, parent, R.string.fusion, code);
    }

    @Override
    public PairingView getBackView() {
        return new FusionChargeInCradleView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new FusionStillNotWorkingView(getContext(), getListener(), 1);
    }
}
