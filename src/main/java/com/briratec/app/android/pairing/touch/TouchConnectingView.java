/*
 * Starts connecting to the Touch whose code was entered and picks a failure screen by the stage at
 * which the connection failed. The constructor hands the code to registerCode at once and keeps
 * it, so a scan failure can pass it to the not-found screen. Failures at later stages go to the
 * still-not-working screen with the current step. The inherited mNext holds the choice that
 * getNextView returns.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectingView;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.sdk.datatypes.ConnectionStage;

@SuppressLint("ViewConstructor")
public class TouchConnectingView extends ConnectingView {

    private static final String TAG = "TouchConnectingView";

    /**
     * Kept so that onConnectionFailed can pass the same code to TouchNotFoundView.
     */
    protected final String code;

    public TouchConnectingView(Context context, OnPairingAction listener, String code) {
        super(context, listener, R.string.touch, R.drawable.touch_charge);
        Log.i(TAG, "Attempting to register Touch " + code);
        // Runs during construction, so every new TouchConnectingView, including one built by a
        // back or next request, calls registerCode again.
        registerCode(code);
        this.code = code;
    }

    @Override
    public void onViewCreation(Integer... data) {
        super.onViewCreation(data);
        showFirstAnimation();
    }


    @Override
    public void onConnectionFailed(ConnectionStage connectionStage) {
        // A null stage throws NullPointerException here, because switching on an enum dereferences
        // it.
        switch (connectionStage) {
            case SCANNING:
                mNext = new TouchNotFoundView(getContext(), getListener(), code);
                break;
            default:
                // failed at a stage after scanning
                mNext = new TouchStillNotWorkingView(getContext(), getListener(), getCurrentStep());
                break;
        }

        notifyNextClicked();
    }

    @Override
    public PairingView getBackView() {
        return new TouchEnterNumbersView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return mNext;
    }
}
