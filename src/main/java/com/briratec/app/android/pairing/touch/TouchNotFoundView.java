package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.NotFoundView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Shown when scanning for the typed code fails. Back starts again at the cradle step; next leads
 * to support.
 */
@SuppressLint("ViewConstructor")
public class TouchNotFoundView extends NotFoundView {

    public TouchNotFoundView(Context context, OnPairingAction listener, String code) {
        super(context, listener, R.string.touch, code);
    }

    @Override
    public PairingView getBackView() {
        return new TouchChargeInCradleView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new TouchStillNotWorkingView(getContext(), getListener(), 1);
    }
}
