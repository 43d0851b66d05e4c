/*
 * The sync instruction step of the Walgreens flow, built on the same layout as the Touch sync
 * screen. The description is the sync_desc template filled with the generic activity monitor name,
 * and the picture is the Fusion image. Back and next build new Walgreens views on the same
 * listener.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;

/**
 * Tells the user how to make the monitor show its pairing code. Next goes to the code entry.
 */
public class WalgreensSyncView extends PairingView {

	public WalgreensSyncView(Context pContext, OnPairingAction listener) {
		super(pContext, listener);
	}

	@Override
	protected void onViewCreation(Integer... params) {
		super.onViewCreation();
		// Add the layout first so that the desc and image views exist for the lookups that follow.
		addView(R.layout.touch_sync_layout);
		((TextView) findViewById(R.id.desc)).setText(String.format(getResources().getString(
				R.string.sync_desc), getResources().getString(R.string.activity_monitor)));
		((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.image_fusion);
	}

	@Override
	public PairingView getBackView() {
		return new WalgreensChargeInCradleView(getContext(), getListener());
	}

	@Override
	public PairingView getNextView() {
		return new WalgreensEnterNumbersView(getContext(), getListener());
	}

}
