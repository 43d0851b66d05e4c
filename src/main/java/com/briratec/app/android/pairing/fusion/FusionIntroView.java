/*
 * Fusion intro screen that passes the Fusion name and an image chosen by flavor to the shared
 * intro view; next goes to the Fusion cradle charging step.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.IntroView;
import com.briratec.app.android.pairing.PairingView;

public class FusionIntroView extends IntroView {
    public FusionIntroView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.fusion, getImageId());
    }

    @Override
    public PairingView getNextView() {
        return new FusionChargeInCradleView(getContext(), getListener());
    }

    /**
     * Static because it is evaluated inside the super constructor call, before the instance
     * exists.
     */
    private static int getImageId() {
        // Build flavor check
        if ("actiiv".equals("acerRedesign")) {
            return R.drawable.logo_fusion_grid;
        }
        return R.drawable.meet_fusion;
    }
}
