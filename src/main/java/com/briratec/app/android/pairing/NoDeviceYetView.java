/*
 * Shown to users who have no device yet. One button opens the buy_now string as a URL in a
 * browser, and the other finishes pairing so the app can be tried. Back returns to a new selection
 * grid, and there is no next screen.
 */
package com.briratec.app.android.pairing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.briratec.app.android.R;

@SuppressLint("ViewConstructor")
public class NoDeviceYetView extends PairingView {
	public NoDeviceYetView(Context context, OnPairingAction listener) {
		super(context, listener);
	}

	@Override
	protected void onViewCreation(Integer... deviceID) {
		super.onViewCreation();
		addView(R.layout.no_device_yet_layout);
	}

	@Override
	protected void setClickables() {
		findViewById(R.id.shop).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.buy_now)));
				getContext().startActivity(browserIntent);
			}
		});

		findViewById(R.id.try_app).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyPairingFinished();
			}
		});
	}

	@Override
	public PairingView getBackView() {
		return new SelectDeviceGridView(getContext(), getListener());
	}

	@Override
	public PairingView getNextView() {
		// Returns null, so no screen is defined after this one.
		return null;
	}
}
