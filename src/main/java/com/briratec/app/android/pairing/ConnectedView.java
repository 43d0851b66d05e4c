/*
 * Shows the "device is connected" screen, with the title formatted from the device name at
 * deviceID[0] and the image from deviceID[1]. For touch, fusion and activity monitor devices it
 * tries to play a double-tap GIF from assets and reveal a matching hint. That only happens when
 * the stored device's firmware is not on the vendor's double-tap blacklist. A loading failure or
 * an ineligible device falls back to the static image.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.briratec.app.android.R;
import com.briratec.app.constants.Blacklists;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.DeviceInfo;

import java.io.IOException;

public abstract class ConnectedView extends PairingView {

	public ConnectedView(Context context, OnPairingAction listener,
			int compantStringId, int deviceImageId) {
		super(context, listener, compantStringId, deviceImageId);
	}

	@Override
	protected void onViewCreation(Integer... deviceID) {
		super.onViewCreation();

		addView(R.layout.connected_layout);

		int deviceString = deviceID[0];
		int deviceImage = deviceID[1];
		
		TextView title = (TextView) findViewById(R.id.title);
		String testSt = (String.format(getResources().getString(
				R.string.your_device_is_connected), getResources().getString(deviceString)));
		title.setText(testSt);
		
		if (!("actiiv".equals("acerRedesign"))){ // build flavor check
			// Touch uses the touch GIF, fusion and activity monitor share the fusion GIF, and any
			// other device id shows the static image.
			switch (deviceString) {
				case R.string.touch:		showGif("touch_double_tap", deviceString, deviceImage);
											break;
				case R.string.fusion:
				case R.string.activity_monitor:		showGif("fusion_double_tap", deviceString, deviceImage);
											break;
				default:					((ImageView) findViewById(R.id.image)).setImageResource(deviceID[1]);
											break;
			}
		}
		else {	((ImageView) findViewById(R.id.image)).setImageResource(deviceID[1]);	}
	}
	
	/**
	 * For example, filename "touch_double_tap" opens the asset "gifs/touch_double_tap_xhdpi.gif";
	 * the xhdpi file is used at every screen density.
	 */
	private void showGif(String filename, int deviceString, int deviceImage){
		if (isDoubleTapDevice()) {
			try {
				final GifAnimationDrawable gifAnimationDrawable = new GifAnimationDrawable(getContext().getAssets().open("gifs/" + filename + "_xhdpi.gif"), false);

				final ImageView img = (ImageView) findViewById(R.id.image);
				img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				// load the gif into an imageview
				img.setImageDrawable(gifAnimationDrawable);
				// Stopped right after attaching, then restarted from a posted Runnable. Playback
				// therefore begins only once the UI thread has finished its current work, which
				// here is still view construction.
				gifAnimationDrawable.stop();

				// start the gif animation
				img.post(new Runnable() {
					@Override
					public void run() {
						gifAnimationDrawable.start();
					}
				});
				// The hint is made visible only on this success path. After an IOException, or for
				// an ineligible device, it keeps the visibility the layout gives it.
				showDescription(deviceString);
			}
			catch (IOException er) {
				Log.e("ConnectedView", "problem loading gif " + filename + " with density: " + getContext().getResources().getDisplayMetrics().densityDpi, er);

				// problem with gif, default to default image
				((ImageView) findViewById(R.id.image)).setImageResource(deviceImage);
			}
		} 
		else {
			// device doesn't have double tap support, display default image
			((ImageView) findViewById(R.id.image)).setImageResource(deviceImage);
		}
	}
	
	/**
	 * Returns false when no DeviceInfo is stored. Otherwise it returns true unless the firmware
	 * string from getMcuSW is on the blacklist for the current vendor.
	 */
	private boolean isDoubleTapDevice(){
		boolean isDblTapDevice = false;
		DeviceInfo currentDevice = SharedPreferencesUtil.getDeviceInfo(getContext());
		if (currentDevice != null){
			String fw = currentDevice.getMcuSW();
			EnabledFeaturesUtil.Vendor vendor = EnabledFeaturesUtil.getVendor();
			if(!Blacklists.getDoubleTapBlacklist(vendor).contains(fw))
			{
				isDblTapDevice = true;
			}
		}
		return isDblTapDevice;
	}
	
	private void showDescription(int deviceID){
		TextView desc = (TextView)findViewById(R.id.desc);
		String descForm = getResources().getString(R.string.double_tap_desc);
		desc.setText(String.format(descForm, getResources().getString(deviceID)));
		desc.setVisibility(View.VISIBLE);
	}	
}
