/*
 * Base for every screen in the pairing flow: a FrameLayout that inflates its own layouts and
 * forwards user actions to an OnPairingAction listener. The constructor runs a fixed sequence. It
 * stores the listener, calls onViewCreation with the ids passed in, verifies that the subclass
 * reached the base onViewCreation, rejects a null listener, and finally wires the buttons in
 * setClickables. Subclasses name the screens before and after them through getBackView and
 * getNextView. The notify and helper methods only delegate to the listener.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.briratec.app.android.R;
import com.briratec.app.util.PeripheralUtil;

public abstract class PairingView extends FrameLayout {
	/**
	 * Instance constant that subclasses share as their log tag.
	 */
	protected final String TAG = "TAG_Pairing";

	private final OnPairingAction mListener;

	// validation of onCreate
	private State state = State.NOT_BUILT;

	public PairingView(Context context, OnPairingAction listener,
			Integer... deviceID) {
		super(context);

		mListener = listener;

		// Runs inside this constructor, before any subclass field initializer or constructor body.
		// Subclasses must do their setup here and cannot rely on their own initialized fields. A
		// field assigned here keeps its value only if it has no initializer.
		onViewCreation(deviceID);

		if (state != State.BUILT) {
			throw new IllegalStateException("onCreate must call super.onViewCreation()");
		}

		// Checked only after onViewCreation, so onViewCreation has already run by the time a null
		// listener is rejected.
		if (listener == null) {
			throw new IllegalStateException("Must include an OnPairingAction listener in the constructor");
		}

		// Called last, so every layout added in onViewCreation is present when the buttons are
		// looked up.
		setClickables();
	}

	protected void onViewCreation(Integer... deviceID) {
		// A background set before super is called is kept; otherwise the default pairing
		// background is applied.
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.pairing_background);
		}
		state = State.BUILT;
	}

	protected void addView(int layoutRes) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as parent but not attached, so the root gets FrameLayout layout
		// params; it is then added as a child. Several layouts can be stacked this way.
		View view = inflater.inflate(layoutRes, this, false);
		addView(view);
	}

	public OnPairingAction getListener() {
		return mListener;
	}
	
	public void notifyNextClicked(boolean checkConnections) {
		mListener.onNextClicked(checkConnections);
	}

	/**
	 * Shorthand for notifyNextClicked(false).
	 */
	public void notifyNextClicked() {
		mListener.onNextClicked(false);
	}

	public void notifyBackClicked() {
		mListener.onBackClicked();
	}
	
	public void notifyShowPeripherals() {
		mListener.onShowPeripherals();
	}
	
	public void notifyDeviceChanged(PeripheralUtil.Device device, PairingFragment.DeviceType type){
		mListener.onDeviceChanged(device, type);
	}
	
	public void notifyPairingFinished() {
		mListener.onPairingFinished();
	}
	
	public PeripheralAdapter.PeripheralAdapterState getAdapterState(){
		return mListener.getAdapterState();
	}
	
	public void startScan(){
		mListener.startScan();
	}
	
	public void registerCode(String code){
		mListener.registerDevice(code);
	}
	
	protected void searchUpdates() {
		mListener.searchUpdates();
	}
	
	protected void onInstallUpdateClicked(String device){
		mListener.onInstallUpdateClicked(device);
	}
	
	protected boolean fromTileNavigation(){
		return mListener.fromTileNavigation();
	}
	
	protected void deregisterDevice(){
		mListener.deregisterDevice();
	}
	
	protected String connectClosestDevice(){
		return mListener.connectClosestDevice();
	}
	
	protected void stopScan(){
		mListener.stopScan();
	}
	
	boolean didComeFromPairing() {
		return mListener.didComeFromPairing();
	}
	
	protected void setClickables() {
		// Each of back, next, cancel and done is wired only if the current layouts contain it, and
		// cancel and done both finish pairing. An override that calls super first can replace any
		// of these handlers afterwards.
		View back = findViewById(R.id.back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyBackClicked();
				}
			});
		}

		View next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyNextClicked();
				}
			});
		}

		View cancel = findViewById(R.id.cancel);
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyPairingFinished();
				}
			});
		}

		View done = findViewById(R.id.done);
		if (done != null) {
			done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyPairingFinished();
				}
			});
		}
	}

	public abstract PairingView getBackView();

	public abstract PairingView getNextView();

	private enum State {
		BUILT, NOT_BUILT
	}

	public interface OnPairingAction {
		void onNextClicked(boolean backToTile);

		boolean onBackClicked();

		void onShowPeripherals();
		
		void onDeviceChanged(PeripheralUtil.Device device, PairingFragment.DeviceType type);

		void onPairingFinished();

		PeripheralAdapter.PeripheralAdapterState getAdapterState();
	
		void startScan();
		
		void startConnection();
		
		void registerDevice(String code);
		
		void searchUpdates();
		
		void onInstallUpdateClicked(String deviceName);
		
		boolean fromTileNavigation();
		
		boolean didComeFromPairing();
		
		void deregisterDevice();
		
		String connectClosestDevice();
		
		void stopScan();
	}
}
