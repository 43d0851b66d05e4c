/*
 * Help screen for repeated failures. It supplies the support contact and the device model from
 * string resources to the parent and sends back to the cradle step.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.StillNotWorkingView;

public class WalgreensStillNotWorkingView extends StillNotWorkingView {

	public WalgreensStillNotWorkingView(Context pContext, OnPairingAction pairingAction, int currentStep) {
		super(pContext, pairingAction, currentStep);
	}


	@Override
	public String getSupportEmailAddress() {
		// The contact comes from a string resource, so changing it needs no code change.
		return getContext().getString(R.string.PAIRING_CONTACT_WAM);
	}

	@Override
	public String getDeviceModel() {
		return getContext().getString(R.string.activity_monitor);
	}

	@Override
	public PairingView getBackView() {
		return new WalgreensChargeInCradleView(getContext(), getListener());
	}

}
