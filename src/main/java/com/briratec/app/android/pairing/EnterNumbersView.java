package com.briratec.app.android.pairing;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.briratec.app.android.R;

/**
 * Step where the user types the four characters the device shows. Next goes on only with a full
 * code and checks the network and Bluetooth first, as the connecting step needs both.
 */
public abstract class EnterNumbersView extends PairingView {
	private static final int CODE_LENGTH = 4;

	public EnterNumbersView(Context context, OnPairingAction listener) {
		super(context, listener);
	}

	@Override
	protected void onViewCreation(Integer... deviceID) {
		super.onViewCreation();
		addView(R.layout.enter_numbers_layout);
	}

	@Override
	protected void setClickables() {
		super.setClickables();
		findViewById(R.id.next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getCode().length() == CODE_LENGTH) {
					notifyNextClicked(true);
				} else {
					((EditText) findViewById(R.id.code)).setError(getResources().getString(R.string.enter_numbers_error));
				}
			}
		});
	}

	protected String getCode() {
		return ((EditText) findViewById(R.id.code)).getText().toString();
	}
}
