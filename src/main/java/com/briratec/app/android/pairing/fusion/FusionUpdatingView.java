/*
 * Fusion firmware update screen built on the shared updating view, which receives brand and device
 * names, a flavor-dependent image and the Fusion logo. The outcome callbacks set mNext: success
 * picks the up-to-date or connected screen by flavor and then defers to the parent, while failure
 * goes to the unable-to-complete screen with its reason and advances at once. getDefaultNextView
 * makes the same flavor choice as the success path, and back returns null.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

public class FusionUpdatingView extends UpdatingView {
    public FusionUpdatingView(Context context, OnPairingAction parent) {
        super(context, parent, R.string.briratec, R.string.fusion, getImageId(), R.drawable.fusion_logo);
    }

    @Override
    protected void onViewCreation(Integer... args) {
        super.onViewCreation(args);
    }

    @Override
    public PairingView getDefaultNextView() {
        // Build flavor check
        if ("actiiv".equals("acerRedesign")) {
            return new FusionUpToDateView(getContext(), getListener());
        } else {
            return new FusionConnectedView(getContext(), getListener());
        }
    }

    @Override
    public void onUpdateCompleted() {
        if ("actiiv".equals("acerRedesign")) {
            mNext = new FusionUpToDateView(getContext(), getListener());
        } else {
            mNext = new FusionConnectedView(getContext(), getListener());
        }
        // mNext is assigned before the parent's completion handler runs, so it is already in place
        // when that handler continues.
        super.onUpdateCompleted();
    }

    @Override
    public void onUpdateFailed(String reason) {
        mNext = new FusionUnableToCompleteUpdateView(getContext(), getListener(), reason);
        notifyNextClicked();
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        return new FusionUpToDateView(getContext(), getListener());
    }

    /**
     * Static because it is called in the super constructor arguments, before the instance exists.
     */
    private static int getImageId() {
        if ("actiiv".equals("acerRedesign")) {
            return R.drawable.meet_fusion;
        }
        return R.drawable.image_fusion;
    }
}
