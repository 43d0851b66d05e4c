package com.briratec.app.android.pairing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * Step shown when the device firmware needs no update. deviceID[0] is the device name string and
 * deviceID[1] its image.
 */
public abstract class UpToDateView extends PairingView {

	public UpToDateView(Context context, OnPairingAction listener,
			int compantStringId, int deviceImageId) {
		super(context, listener, compantStringId, deviceImageId);
	}

	@Override
	protected void onViewCreation(Integer... deviceID) {
		super.onViewCreation();
		addView(R.layout.up_to_date_layout);

		((TextView) findViewById(R.id.title)).setText(String.format(getResources().getString(
				R.string.device_up_to_date), getResources().getString(deviceID[0])));
		((ImageView) findViewById(R.id.image)).setImageResource(deviceID[1]);
	}
}
