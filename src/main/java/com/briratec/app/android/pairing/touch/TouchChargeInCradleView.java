/*
 * The Touch's charge-in-cradle step, built on the shared cradle screen from the Touch name, the
 * charging picture and a finished URL string. Back returns to the Touch intro, and next opens the
 * Touch sync screen.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ChargeInCradleView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class TouchChargeInCradleView extends ChargeInCradleView {

    public TouchChargeInCradleView(Context context, OnPairingAction listener) {
        super(context, listener, R.string.touch, R.drawable.touch_charge, R.string.PAIRING_TOUCH_URL_FINISHED);
    }

    @Override
    public PairingView getBackView() {
        return new TouchIntroView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new TouchSyncView(getContext(), getListener());
    }
}
