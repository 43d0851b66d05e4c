/*
 * Connecting step that registers the entered code with the parent and then shows the first
 * animation. A later failure callback replaces mNext and notifies a next click. A scanning failure
 * goes to the not-found view with the same code; any other stage goes to the still-not-working
 * view.
 */
package com.briratec.app.android.pairing.walgreens;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectingView;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.sdk.datatypes.ConnectionStage;

@SuppressLint("ViewConstructor")
public class WalgreensConnectingView extends ConnectingView {

	/**
	 * This keeps the code so a scanning failure can pass it to the not-found view.
	 */
	protected final String code;
	
	public WalgreensConnectingView(Context pContext, OnPairingAction listener, String code) {
		super(pContext, listener, R.string.activity_monitor, R.drawable.fusion_charge);

		registerCode(code);
		this.code = code;
	}
	
	@Override
	public void onViewCreation(Integer... params) {
		super.onViewCreation(params);
        showFirstAnimation();

		// This default next target is built from the step number at creation time and is used if
		// no failure callback replaces it.
		mNext = new WalgreensStillNotWorkingView(getContext(), getListener(), getCurrentStep());
	}

	@Override
	public void onConnectionFailed(ConnectionStage connectionStage) {
		switch (connectionStage) {
			// If the failure happened during scanning, no device was found, so the user sees the
			// not-found view instead of the general help screen.
			case SCANNING:
				mNext = new WalgreensNotFoundView(getContext(), getListener(), code);
				break;
			default:
				mNext = new WalgreensStillNotWorkingView(getContext(), getListener(), getCurrentStep());
				break;
		}
		notifyNextClicked();
	}

	@Override
	public PairingView getBackView() {
		return new WalgreensEnterNumbersView(getContext(), getListener());
	}

	@Override
	public PairingView getNextView() {
		return mNext;
	}
	
}
