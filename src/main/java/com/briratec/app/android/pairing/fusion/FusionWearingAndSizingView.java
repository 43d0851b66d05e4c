/*
 * Fusion variant of the wearing and sizing screen: it passes the Fusion name to the shared view
 * and supplies the Fusion wearing, sizing and tutorial URLs from string resources plus a tutorial
 * background drawable. Both back and next return null.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.WearingAndSizingView;

public class FusionWearingAndSizingView extends WearingAndSizingView {
    public FusionWearingAndSizingView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.fusion);
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        return null;
    }

    /**
     * Each URL is looked up from resources on every call, so it follows the string for the current
     * configuration.
     */
    @Override
    protected String getWearingUrl() {
        return getResources().getString(R.string.wear_fusion_url);
    }

    @Override
    protected String getSizingUrl() {
        return getResources().getString(R.string.size_fusion_url);
    }

    @Override
    protected String getTutorialUrl() {
        return getResources().getString(R.string.tutorial_fusion_url);
    }

    @Override
    protected int getTutorialBackground() {
        return R.drawable.fusion_video;
    }
}
