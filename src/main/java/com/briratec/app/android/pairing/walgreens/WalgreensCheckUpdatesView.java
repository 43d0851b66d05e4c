/*
 * Checks for updates and picks the next screen from the outcome. The result callbacks store the
 * chosen view in mNext and then notify a next click, which getNextView answers. A found update
 * leads to updating, no update leads to connected, and a search error leads to the
 * unable-to-complete view carrying the error text.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

public class WalgreensCheckUpdatesView extends CheckUpdatesView {

	/**
	 * This stays null until one of the callbacks runs, so getNextView returns null before a result
	 * arrives.
	 */
	private PairingView mNext;
	
	public WalgreensCheckUpdatesView(Context pContext, OnPairingAction listener) {
		super(pContext, listener, R.string.briratec, R.string.activity_monitor, R.drawable.image_fusion);
	}

	@Override
	public void onUpdateFound(boolean hasUpdate) {
		if (hasUpdate) {
			mNext = new WalgreensUpdatingView(getContext(), getListener());
		} else {
			mNext = new WalgreensConnectedView(getContext(), getListener());
		}
		// mNext is assigned before the notification, so a getNextView call made during it sees the
		// chosen screen.
		notifyNextClicked();
	}

	@Override
	public void onUnableToSearchUpdates(String error) {
		mNext = new WalgreensUnableToCompleteUpdateView(getContext(), getListener(), error);
		notifyNextClicked();
	}

	@Override
	public PairingView getBackView() {
		return null;
	}

	@Override
	public PairingView getNextView() {
		return mNext;
	}
	
}
