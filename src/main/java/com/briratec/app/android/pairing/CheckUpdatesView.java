/*
 * Shows the firmware update check screen. It fills the description with the string resource at
 * deviceID[1], then immediately asks the pairing listener to search for updates. The class is
 * declared as a PairingFragment.FirmwareUpdateFoundListener.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

public abstract class CheckUpdatesView extends PairingView implements
		PairingFragment.FirmwareUpdateFoundListener {

	public CheckUpdatesView(Context context, OnPairingAction listener,
			int companyResId, int deviceResId, int deviceImageId) {
		super(context, listener, companyResId, deviceResId, deviceImageId);
	}

	@Override
	protected void onViewCreation(Integer... deviceID) {
		// Called without the ids, which is enough because the base method only sets the background
		// and marks the view built.
		super.onViewCreation();

		addView(R.layout.check_updates_layout);

		TextView desc = (TextView) findViewById(R.id.desc);
		String descForm = getResources().getString(R.string.check_for_updates_desc);
		desc.setText(String.format(descForm, getResources().getString(deviceID[1])));
		
		// build flavor check
		if ("actiiv".equals("acerRedesign")){
			TextView desc2 = (TextView) findViewById(R.id.desc2);
			String descForm2 = getResources().getString(R.string.important_update_message);
			desc2.setText(String.format(descForm2, getResources().getString(deviceID[0]), getResources().getString(deviceID[1])));
			((ImageView)findViewById(R.id.image)).setImageResource(deviceID[1]);
		}
		
		// Runs last, after the text is set, and starts the search through the listener.
		searchUpdates();
	}

}
