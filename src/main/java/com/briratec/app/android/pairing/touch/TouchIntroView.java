/*
 * First Touch pairing screen, which passes the name and image to IntroView and leads to the
 * cradle-charging step.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.IntroView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class TouchIntroView extends IntroView {

    public TouchIntroView(Context context, OnPairingAction listener) {
        super(context, listener, R.string.touch, getImageId());
    }

    @Override
    public PairingView getNextView() {
        return new TouchChargeInCradleView(getContext(), getListener());
    }

    /**
     * Static because it is called inside the super(...) arguments, where instance methods cannot
     * yet be used; with the fixed literal it returns touch_big.
     */
    private static int getImageId() {
        switch ("actiiv") {
            case "acerRedesign":
                return R.drawable.meet_touch;
            default:
                return R.drawable.touch_big;
        }
    }

}
