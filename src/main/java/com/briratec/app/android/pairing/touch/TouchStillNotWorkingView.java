/*
 * Touch version of the troubleshooting screen. It passes the last requested pairing step to
 * StillNotWorkingView and supplies the support email and the device model name from string
 * resources.
 */
package com.briratec.app.android.pairing.touch;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.StillNotWorkingView;

public class TouchStillNotWorkingView extends StillNotWorkingView {

    public TouchStillNotWorkingView(Context context, OnPairingAction listener, int lastRequestedPairingStep) {
        super(context, listener, lastRequestedPairingStep);
    }

    @Override
    public String getSupportEmailAddress() {
        return getContext().getString(R.string.PAIRING_CONTACT_TOUCH);
    }

    @Override
    public String getDeviceModel() {
        return getContext().getString(R.string.touch);
    }

    @Override
    public PairingView getBackView() {
        // Going back restarts at the cradle-charging step rather than at the screen that failed.
        return new TouchChargeInCradleView(getContext(), getListener());
    }

}
