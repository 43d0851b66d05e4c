/*
 * Number-entry step that sits between the sync view and the connecting view. Next builds the
 * connecting view using the code returned by getCode.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;

import com.briratec.app.android.pairing.EnterNumbersView;
import com.briratec.app.android.pairing.PairingView;

public class WalgreensEnterNumbersView extends EnterNumbersView {

	private String code = null;
	
	public WalgreensEnterNumbersView(Context pContext, OnPairingAction listener) {
		super(pContext, listener);
	}

	@Override
	public PairingView getBackView() {
		return new WalgreensSyncView(getContext(), getListener());
	}

	@Override
	public PairingView getNextView() {
		return new WalgreensConnectingView(getContext(), getListener(), getCode());
	}
	
	protected String getCode() {
		// The local code is used when non-null, otherwise the parent supplies it. getNextView
		// passes the result to the connecting view.
		return (code != null) ? code : super.getCode();
	}

}
