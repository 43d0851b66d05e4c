/*
 * Last screen of the flow, where both back and next return null. It supplies the wearing, sizing
 * and tutorial links from string resources, plus a tutorial background image, to the parent
 * screen.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.WearingAndSizingView;

public class WalgreensWearingAndSizingView extends WearingAndSizingView {

    public WalgreensWearingAndSizingView(Context pContext, OnPairingAction listener) {
        super(pContext, listener, R.string.activity_monitor);
    }

	@Override
	public PairingView getBackView() {
		return null;
	}

    @Override
    public PairingView getNextView() {
        return null;
    }

    @Override
    protected String getWearingUrl() {
        // Each URL getter reads a string resource, so the links can change without code edits.
        return getResources().getString(R.string.wear_wag_url);
    }

    @Override
    protected String getSizingUrl() {
        return getResources().getString(R.string.size_wag_url);
    }

    @Override
    protected String getTutorialUrl() {
        return getResources().getString(R.string.tutorial_wag_url);
    }

    @Override
    protected int getTutorialBackground() {
        // This returns a drawable resource id rather than a resolved resource, unlike the URL
        // getters.
        return R.drawable.fusion_video; 
    }
}
