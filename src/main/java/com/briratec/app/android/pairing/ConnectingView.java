/*
 * Drives the connection and authorization screen as a four-step progress indicator. Subclasses
 * start step 1 with showFirstAnimation, and the fragment's authorization callbacks advance it from
 * there. onNotAuthedState moves to step 2 and onAuthDeviceWithServerState to step 3.
 * onEncryptedTokenRecieved moves to step 4 and also marks the connection ready to finish. When
 * onAuthComplete arrives, the view picks the next pairing view from the device type, vendor and
 * device type setting, then asks the listener to move on.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.pairing.band.BandCheckUpdatesView;
import com.briratec.app.android.pairing.fusion.FusionCheckUpdatesView;
import com.briratec.app.android.pairing.fusion.FusionConnectedView;
import com.briratec.app.android.pairing.play.PlayConnectedView;
import com.briratec.app.android.pairing.touch.TouchCheckUpdatesView;
import com.briratec.app.android.pairing.touch.TouchConnectedView;
import com.briratec.app.android.pairing.walgreens.WalgreensCheckUpdatesView;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.PeripheralUtil;

public abstract class ConnectingView extends PairingView implements PairingFragment.AuthorizationListener {
	protected static final int CREATE_DELAY = 5000;

	/**
	 * Loaded in onViewCreation and reused for every connecting line. blinkAnimation is likewise
	 * one instance shared by the triangle and each circle in turn.
	 */
	private Animation stretchAnimation;
	private Animation blinkAnimation;
	/**
	 * String resource of the device name, kept so that step 2 can format its progress text.
	 */
	private int deviceStringId;

	/**
	 * The next view chosen in onAuthComplete. It stays null until then, and also afterwards for
	 * any device the switch does not handle.
	 */
	protected PairingView mNext;
	
	/**
	 * Set only by onEncryptedTokenRecieved. Its initializer runs after the base constructor, which
	 * is harmless because onViewCreation never writes it.
	 */
	protected boolean mReadyToFinish = false;
	
	/**
	 * Stays 0 until showFirstAnimation runs, then takes the values 1 to 4 as each step method
	 * runs.
	 */
	private int currentStep;

	public ConnectingView(Context context, OnPairingAction listener,
			int compantStringId, int deviceImageId) {
		super(context, listener, compantStringId, deviceImageId);
	}

	@Override
	protected void onViewCreation(Integer... deviceID) {
		super.onViewCreation();

		addView(R.layout.connecting_layout);

		// should initialize before start animation first one:
		stretchAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.line_stretch);
		blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);

		// deviceID[0] is a string resource and deviceID[1] a drawable, in the order the
		// constructor passed them.
		deviceStringId = deviceID[0];
		int deviceImage = deviceID[1];

		((ImageView) findViewById(R.id.image)).setImageResource(deviceImage);

		findViewById(R.id.triangle).startAnimation(blinkAnimation);

		View cancel = findViewById(R.id.cancel);
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Takes a string resource; the private String overload below takes text that is already
	 * formatted.
	 */
	protected void setProgressText(int resId) {
		TextView progress = (TextView) findViewById(R.id.progress_text);
		progress.setText(resId);
	}

	private void setProgressText(String progress) {
		((TextView) findViewById(R.id.progress_text)).setText(progress);
	}

	protected void showFirstAnimation() {
		Log.i(TAG, "Showing auth flow animation 1");

		View circleOne = findViewById(R.id.circle_one);
		circleOne.setSelected(true);
		circleOne.startAnimation(blinkAnimation);

		setProgressText(R.string.PLAY_CONNECTING_DEVICE);
		
		currentStep = 1;
	}

	/**
	 * Each step stops the blink on the previous circle (and, from step 3, the previous line),
	 * stretches the next line into view, and selects and blinks the next circle. Steps therefore
	 * have to run in the order 1, 2, 3, 4 for the indicator to read correctly.
	 */
	protected void showSecondAnimation() {
		Log.i(TAG, "Showing auth flow animation 2");

		View circleOne = findViewById(R.id.circle_one);
		circleOne.clearAnimation();

		View lineOne = findViewById(R.id.line_one);
		lineOne.startAnimation(stretchAnimation);
		lineOne.setVisibility(View.VISIBLE);

		View circleTwo = findViewById(R.id.circle_two);
		circleTwo.setSelected(true);
		circleTwo.startAnimation(blinkAnimation);

		String progress = (String.format(getResources().getString(
				R.string.PLAY_VALIDATING_DEVICE), getResources().getString(deviceStringId)));
		setProgressText(progress);
		
		currentStep = 2;
	}

	protected void showThirdAnimation() {
		Log.i(TAG, "Showing auth flow animation 3");

		View circleTwo = findViewById(R.id.circle_two);
		circleTwo.clearAnimation();

		View lineOne = findViewById(R.id.line_one);
		lineOne.clearAnimation();

		View lineTwo = findViewById(R.id.line_two);
		lineTwo.startAnimation(stretchAnimation);
		lineTwo.setVisibility(View.VISIBLE);

		View circleThree = findViewById(R.id.circle_three);
		circleThree.setSelected(true);
		circleThree.startAnimation(blinkAnimation);

		setProgressText(R.string.PLAY_CONTACTINGSERVER);
		
		currentStep = 3;
	}

	protected void showFourthAnimation() {
		Log.i(TAG, "Showing auth flow animation 4");

		View circleThree = findViewById(R.id.circle_three);
		circleThree.clearAnimation();

		View lineTwo = findViewById(R.id.line_two);
		lineTwo.clearAnimation();

		View lineThree = findViewById(R.id.line_three);
		lineThree.startAnimation(stretchAnimation);
		lineThree.setVisibility(View.VISIBLE);

		View circleFour = findViewById(R.id.circle_four);
		circleFour.setSelected(true);
		circleFour.startAnimation(blinkAnimation);
		setProgressText(R.string.PLAY_REGISTERING_DEVICE);
		
		currentStep = 4;
	}

	protected void showDeviceName(String name){
		// Shown only in debug mode; a null name leaves the debug field untouched.
		if (name != null && BriratecApplication.DEBUG_MODE){
			TextView debug = (TextView)findViewById(R.id.debug_device_name);
			debug.setText(name);
		}
	}
	
	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}
	
	@Override
	public void onAuthComplete(PeripheralUtil.Device device) {
		// PLAY goes straight to its connected view and BAND to update checking. TOUCH goes to the
		// Walgreens update view for that vendor. Otherwise, the fusion device type gets a fusion
		// view and any other type gets a touch view.
		switch (device){
			case PLAY:	mNext = new PlayConnectedView(getContext(), getListener());
						break;
			case BAND:	mNext = new BandCheckUpdatesView(getContext(), getListener());
						break;
			case TOUCH:	if (EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS){
							mNext = new WalgreensCheckUpdatesView(getContext(), getListener());
							break;
						}
						// build flavor checks
						if (EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.FUSION){
							if ("actiiv".equals("acerRedesign")){
								mNext = new FusionConnectedView(getContext(), getListener());
							}
							else{
								mNext = new FusionCheckUpdatesView(getContext(), getListener());
							}
						}
						else{
							if ("actiiv".equals("acerRedesign")){
								mNext = new TouchConnectedView(getContext(), getListener());
							}
							else{
								mNext = new TouchCheckUpdatesView(getContext(), getListener());
							}
						}
						break;
			// Any other device leaves mNext as it was, yet the next step is still requested below.
			default:	break;
		}
		// Advances with checkConnections false, and only after mNext has been set, so getNextView
		// already returns the chosen view.
		notifyNextClicked();
	}
	
	@Override
	public void onNotAuthedState() {
		showSecondAnimation();
	}

	@Override
	public void onAuthDeviceWithServerState() {
		showThirdAnimation();
	}

	@Override
	public void onEncryptedTokenRecieved() {
		// Set before the step-4 animation, so isReadyToFinishConnection reports true from this
		// callback on.
		mReadyToFinish = true;
		showFourthAnimation();
	}
	
	protected int getCurrentStep(){
		return currentStep;
	}
	
	@Override
	public boolean isReadyToFinishConnection() {
		return mReadyToFinish;
	}
	
	@Override
	public PairingView getNextView() {
		return mNext;
	}
}
