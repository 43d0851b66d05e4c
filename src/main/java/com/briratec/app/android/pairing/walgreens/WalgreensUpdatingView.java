/*
 * Update progress screen. Completion and failure callbacks choose the next screen through mNext. A
 * completed update leads to the connected view, and a failed update leads to the
 * unable-to-complete view carrying the error text.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

public class WalgreensUpdatingView extends UpdatingView {

	public WalgreensUpdatingView(Context pContext, OnPairingAction listener) {
		super(pContext, listener, R.string.walgreens, R.string.activity_monitor, R.drawable.image_fusion, R.drawable.logo_monitor);
	}

	@Override
	protected void onViewCreation(Integer... params) {
		super.onViewCreation(params);
	}

	@Override
	public PairingView getDefaultNextView() {
        // The connected view is also the default next target, the same one chosen when an update
        // completes.
        return new WalgreensConnectedView(getContext(), getListener());
	}
	
	@Override
	public void onUpdateCompleted() {
        // mNext is set before the parent's completion handling runs, so anything that call
        // triggers sees the connected view.
        mNext = new WalgreensConnectedView(getContext(), getListener());
		super.onUpdateCompleted();
	}
	
	@Override
	public void onUpdateFailed(String error) {
        mNext = new WalgreensUnableToCompleteUpdateView(getContext(), getListener(), error);
		// Failure bypasses the parent's handling and notifies the next click directly with the
		// error screen.
		notifyNextClicked();
	}
	
}
