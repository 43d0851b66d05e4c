/*
 * Fusion variant of the screen shown when pairing keeps failing: it supplies the Fusion support
 * contact and model name from string resources, forwards backSteps to the shared view, and sends
 * back to the Fusion cradle step.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.StillNotWorkingView;

public class FusionStillNotWorkingView extends StillNotWorkingView {
    public FusionStillNotWorkingView(Context context, OnPairingAction parent, int backSteps) {
        super(context, parent, backSteps);
    }

    @Override
    public String getSupportEmailAddress() {
        return getContext().getString(R.string.PAIRING_CONTACT_FUSION);
    }

    @Override
    public String getDeviceModel() {
        return getContext().getString(R.string.fusion);
    }

    @Override
    public PairingView getBackView() {
        return new FusionChargeInCradleView(getContext(), getListener());
    }
}
