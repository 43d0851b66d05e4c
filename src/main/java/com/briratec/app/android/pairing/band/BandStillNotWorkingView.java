/*
 * Band variant of the screen shown when pairing keeps failing: it supplies the band support
 * contact and the model name from string resources to the shared still-not-working view. backSteps
 * is passed straight to the parent, and back restarts at the cradle step.
 */
package com.briratec.app.android.pairing.band;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.StillNotWorkingView;

public class BandStillNotWorkingView extends StillNotWorkingView {
    public BandStillNotWorkingView(Context context, OnPairingAction parent, int backSteps) {
        super(context, parent, backSteps);
    }

    @Override
    public String getSupportEmailAddress() {
        return getContext().getString(R.string.PAIRING_CONTACT_BAND);
    }

    @Override
    public String getDeviceModel() {
        return getContext().getString(R.string.band);
    }

    @Override
    public PairingView getBackView() {
        return new BandChargeInCradleView(getContext(), getListener());
    }
}
