/*
 * Shown when an update cannot be checked or applied. Both back and next build a fresh
 * check-updates view, so either action starts the update check again.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UnableToCompleteUpdateView;

public class WalgreensUnableToCompleteUpdateView extends UnableToCompleteUpdateView {

	public WalgreensUnableToCompleteUpdateView(Context pContext, OnPairingAction listener, String message) {
		super(pContext, listener, R.string.activity_monitor, message);
	}
	
	@Override
	public PairingView getBackView() {
		return new WalgreensCheckUpdatesView(getContext(), getListener());
	}

	@Override
	public PairingView getNextView() {
		return new WalgreensCheckUpdatesView(getContext(), getListener());
	}

}
