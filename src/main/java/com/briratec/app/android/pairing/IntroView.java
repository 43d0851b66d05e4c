/*
 * Shows the pairing introduction screen, formatting both the title and the description with the
 * device name at deviceID[0] and showing the image at deviceID[1]. Going back always yields a
 * fresh device selection grid.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

public abstract class IntroView extends PairingView {
	public IntroView(Context context, OnPairingAction listener,
			int compantStringId, int deviceImageId) {
		super(context, listener, compantStringId, deviceImageId);
	}

	@Override
	protected void onViewCreation(Integer... deviceID) {
		super.onViewCreation();

		addView(R.layout.intro_layout);
		
		TextView title = (TextView) findViewById(R.id.title);
		String titleStr = (String.format(getResources().getString(R.string.meet_your_device), getResources().getString(deviceID[0])));
		title.setText(titleStr);
		
		TextView desc = (TextView) findViewById(R.id.desc);
		String descStr = (String.format(getResources().getString(R.string.meet_your_device_desc), getResources().getString(deviceID[0])));
		desc.setText(descStr);
		
		((ImageView) findViewById(R.id.image)).setImageResource(deviceID[1]);
	}

	@Override
	public PairingView getBackView() {
		return new SelectDeviceGridView(getContext(), getListener());
	}
}
