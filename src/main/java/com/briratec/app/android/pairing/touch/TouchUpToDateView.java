/*
 * Screen for Touch firmware that is already current. Back is disabled, and next takes the default
 * case of the fixed literal, leading to the wearing and sizing screen.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpToDateView;

@SuppressLint("ViewConstructor")
public class TouchUpToDateView extends UpToDateView {

    public TouchUpToDateView(Context context, OnPairingAction listener) {
        super(context, listener, R.string.touch,  R.drawable.touch_big);
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        switch ("actiiv") {
            case "acerRedesign":
                // Under this case there is no next screen.
                return null;
            default:
                return new TouchWearingAndSizingView(getContext(), getListener());
        }
    }

}
