/*
 * Shows the charge-in-cradle step of pairing. The device name from deviceID[0] fills the title and
 * description, and deviceID[1] supplies the image. deviceID[2] is a string resource holding a help
 * URL. Pressing next does not advance directly: it opens a confirmation dialog built during view
 * creation, and only that dialog's positive button calls notifyNextClicked.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;

public abstract class ChargeInCradleView extends PairingView {
	/**
	 * Assigned in onViewCreation, which the base constructor runs before this class's field
	 * initializers. The field must therefore stay without an initializer, or the dialog would be
	 * reset after it is built.
	 */
	BriratecInfoDialog dialog;

	protected ChargeInCradleView(Context context, OnPairingAction listener,
			int compantStringId, int deviceImageId, int deviceResourceNumber) {
		super(context, listener, compantStringId, deviceImageId, deviceResourceNumber);
	}

	@Override
	public void onViewCreation(Integer... deviceID){
		super.onViewCreation(deviceID);
		addView(R.layout.charge_in_cradle_layout);
		// Read up front and captured by the help listener below. deviceID[2] must be a string
		// resource whose value parses as a URI for the browser intent.
		final String url = getResources().getString(deviceID[2]);
		
		String chargeTitle = (String.format(getResources().getString(
				R.string.charge_your_device), getResources().getString(deviceID[0])));
		((TextView)findViewById(R.id.charge_title)).setText(chargeTitle);		
		
		String chargeDesc = (String.format(getResources().getString(
				R.string.charge_in_cradle_desc), getResources().getString(deviceID[0])));
		((TextView)findViewById(R.id.charge_in_cradle_desc)).setText(chargeDesc);
		
		if (deviceID.length > 1){
			((ImageView)findViewById(R.id.charge_image)).setImageResource(deviceID[1]);
		}
		
		findViewById(R.id.charge_help).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getContext().startActivity(browserIntent);
					}
		});
		
		dialog = new BriratecInfoDialog(getContext());
		// Band devices get the band confirmation text, and every other device id falls through to
		// the touch text.
		if (deviceID[0] == R.string.band){
			dialog.setMessage(R.string.charge_your_band_confirm);
		}
		else{
			dialog.setMessage(R.string.charge_your_touch_confirm);
		}
		
		dialog.setPositiveButton(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ChargeInCradleView.this.notifyNextClicked();
				dialog.dismiss();
		}});
		dialog.setNegativeButton(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
		}});
	}
	
	@Override
	public void setClickables(){
		super.setClickables();
		
		// Overrides the next handler that super.setClickables just installed, so next shows the
		// dialog instead of advancing. The dialog already exists because onViewCreation runs
		// before setClickables.
		findViewById(R.id.next).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.show();
				}
			});
	}	
}
