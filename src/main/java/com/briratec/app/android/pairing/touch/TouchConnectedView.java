/*
 * Connected screen for Touch, which passes its name and image to ConnectedView and points both
 * back and next at the same follow-up screen.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectedView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class TouchConnectedView extends ConnectedView {

    public TouchConnectedView(Context context, OnPairingAction listener) {
        super(context, listener, R.string.touch, R.drawable.touch_big);
    }


    @Override
    public PairingView getBackView() {
        // Because the literal switched on is fixed, the default case applies and back leads to
        // TouchWearingAndSizingView; getNextView below resolves the same way.
        switch ("actiiv") {
            case "acerRedesign":
                return new TouchCheckUpdatesView(getContext(), getListener());
            default:
                return new TouchWearingAndSizingView(getContext(), getListener());
        }
    }

    @Override
    public PairingView getNextView() {
        switch ("actiiv") {
            case "acerRedesign":
                return new TouchCheckUpdatesView(getContext(), getListener());
            default:
                return new TouchWearingAndSizingView(getContext(), getListener());
        }
    }
}
