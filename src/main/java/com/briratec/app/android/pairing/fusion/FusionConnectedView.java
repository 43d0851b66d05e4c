/*
 * Fusion variant of the connected screen, showing the Fusion name and image through the shared
 * view. Back and next use the same flavor check and return the same target: the update check
 * screen in that flavor, otherwise the wearing and sizing screen.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectedView;
import com.briratec.app.android.pairing.PairingView;

public class FusionConnectedView extends ConnectedView {
    public FusionConnectedView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.fusion, R.drawable.meet_fusion);
    }

    @Override
    public PairingView getBackView() {
        // Build flavor check
        if ("actiiv".equals("acerRedesign")) {
            return new FusionCheckUpdatesView(getContext(), getListener());
        } else {
            return new FusionWearingAndSizingView(getContext(), getListener());
        }
    }

    @Override
    public PairingView getNextView() {
        // Same check as getBackView, so both directions resolve to one screen.
        if ("actiiv".equals("acerRedesign")) {
            return new FusionCheckUpdatesView(getContext(), getListener());
        } else {
            return new FusionWearingAndSizingView(getContext(), getListener());
        }
    }
}
