/*
 * Last Touch pairing screen: back and next both return null. It supplies WearingAndSizingView with
 * the wearing, sizing and tutorial links, each read from a string resource on every call.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.WearingAndSizingView;

@SuppressLint("ViewConstructor")
public class TouchWearingAndSizingView extends WearingAndSizingView {

    public TouchWearingAndSizingView(Context context, OnPairingAction listener) {
        super(context, listener, R.string.touch);
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        return null;
    }

    @Override
    protected String getWearingUrl() {
        return getResources().getString(R.string.wear_touch_url);
    }

    @Override
    protected String getSizingUrl() {
        return getResources().getString(R.string.size_touch_url);
    }

    @Override
    protected String getTutorialUrl() {
        return getResources().getString(R.string.tutorial_touch_url);
    }
}
