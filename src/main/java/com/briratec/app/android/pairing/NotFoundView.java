package com.briratec.app.android.pairing;

import android.content.Context;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * Shown when no device with the typed code was found while scanning. deviceID[0] is the device
 * name string.
 */
public abstract class NotFoundView extends PairingView {

	public NotFoundView(Context context, OnPairingAction listener, int deviceStringId, String code) {
		super(context, listener, deviceStringId);
		// The code is not an id, so it is filled in once the layout exists.
		((TextView) findViewById(R.id.desc)).setText(String.format(getResources().getString(
				R.string.device_not_found_desc), getResources().getString(deviceStringId), code));
	}

	@Override
	protected void onViewCreation(Integer... deviceID) {
		super.onViewCreation();
		addView(R.layout.not_found_layout);
		((TextView) findViewById(R.id.title)).setText(String.format(getResources().getString(
				R.string.device_not_found_title), getResources().getString(deviceID[0])));
	}
}
