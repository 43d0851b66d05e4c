/*
 * Checks for Touch updates and routes the flow by the result. An available update leads to the
 * updating screen, no update leads to a follow-up screen, and a search error leads to the
 * unable-to-complete screen carrying the error text. Each callback stores its choice in mNext and
 * then calls notifyNextClicked; back is disabled by returning null.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.CheckUpdatesView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class TouchCheckUpdatesView extends CheckUpdatesView {

    /**
     * Null until one of the update callbacks has run.
     */
    private PairingView mNext;

    public TouchCheckUpdatesView(Context context, OnPairingAction listener) {
        super(context, listener, R.string.briratec, R.string.touch, R.drawable.touch_big);
    }

    @Override
    public void onUpdateFound(boolean hasUpdate) {
        if (hasUpdate) {
            mNext = new TouchUpdatingView(getContext(), getListener());
        } else {
            // The string switched on is a fixed literal that does not equal "acerRedesign", so the
            // default case runs and the next screen is TouchConnectedView.
            switch ("actiiv") {
                case "acerRedesign":
                    mNext = new TouchUpToDateView(getContext(), getListener());
                    break;
                default:
                    mNext = new TouchConnectedView(getContext(), getListener());
            }
        }

        notifyNextClicked();
    }

    @Override
    public void onUnableToSearchUpdates(String error) {
        mNext = new TouchUnableToCompleteUpdateView(getContext(), getListener(), error);
        notifyNextClicked();
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        return mNext;
    }


}
