/*
 * The Touch's update-failure screen, built on the shared one from the Touch name string and the
 * error text. Back and next both build a new TouchCheckUpdatesView, so either choice runs the
 * update check again.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UnableToCompleteUpdateView;

/**
 * Update failure screen. Back and next both start a new update check.
 */
@SuppressLint("ViewConstructor")
public class TouchUnableToCompleteUpdateView extends UnableToCompleteUpdateView {

    public TouchUnableToCompleteUpdateView(Context context, OnPairingAction listener, String error) {
        super(context, listener, R.string.touch, error);
    }

    @Override
    public PairingView getBackView() {
        // Back uses the same target as next.
        return new TouchCheckUpdatesView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new TouchCheckUpdatesView(getContext(), getListener());
    }
}
