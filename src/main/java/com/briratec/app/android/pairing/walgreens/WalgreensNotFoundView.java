/*
 * Shown when scanning fails. It keeps the code for the parent and offers the cradle step as back
 * and the still-not-working view as next.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.NotFoundView;
import com.briratec.app.android.pairing.PairingView;

public class WalgreensNotFoundView extends NotFoundView {

	public WalgreensNotFoundView(Context pContext, OnPairingAction pairingAction, String code) {
		super(pContext, pairingAction, R.string.activity_monitor, code);
	}

	@Override
	public PairingView getBackView() {
		return new WalgreensChargeInCradleView(getContext(), getListener());
	}

	@Override
	public PairingView getNextView() {
		// Step 1 is passed here, whereas the connecting view passes its own current step.
		return new WalgreensStillNotWorkingView(getContext(), getListener(), 1);
	}

}
