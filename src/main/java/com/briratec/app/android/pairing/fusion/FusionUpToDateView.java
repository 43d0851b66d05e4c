/*
 * Fusion variant of the up-to-date screen with the Fusion name and image. It has no back target;
 * next returns null in the flavor the check names and otherwise moves on to wearing and sizing.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

public class FusionUpToDateView extends UpToDateView {
    public FusionUpToDateView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.fusion, R.drawable.meet_fusion);
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        // Build flavor check
        if ("actiiv".equals("acerRedesign")) {
            return null;
        }
        return new FusionWearingAndSizingView(getContext(), getListener());
    }
}
