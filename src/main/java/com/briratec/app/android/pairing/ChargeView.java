package com.briratec.app.android.pairing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * Pairing step that asks the user to charge the device. deviceID[0] is the device name string and
 * deviceID[1] its image.
 */
public abstract class ChargeView extends PairingView {

	public ChargeView(Context context, OnPairingAction listener,
			int compantStringId, int deviceImageId) {
		super(context, listener, compantStringId, deviceImageId);
	}

	@Override
	protected void onViewCreation(Integer... deviceID) {
		super.onViewCreation();
		addView(R.layout.charge_layout);

		((TextView) findViewById(R.id.charge_title)).setText(String.format(getResources().getString(
				R.string.charge_your_device), getResources().getString(deviceID[0])));
		((ImageView) findViewById(R.id.charge_image)).setImageResource(deviceID[1]);
	}
}
