/*
 * Runs a Touch firmware update and decides which screen follows it. On completion mNext is set to
 * the connected screen, the default case of the fixed literal, before the base onUpdateCompleted
 * runs. On failure it goes to the unable-to-complete screen with the error text, then
 * notifyNextClicked is called. getDefaultNextView makes the same connected-screen choice and also
 * stores it in the inherited mNext; back is disabled by returning null.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

@SuppressLint("ViewConstructor")
public class TouchUpdatingView extends UpdatingView {


    public TouchUpdatingView(Context context, OnPairingAction listener) {
        // getImageId is static so it can be used among the super(...) arguments; with the fixed
        // literal it yields firmware_touch_android.
        super(context, listener, R.string.briratec, R.string.touch, getImageId(), R.drawable.firmware_touch_logo_android);
    }

    @Override
    protected void onViewCreation(Integer... data) {
        super.onViewCreation(data);
    }

    @Override
    public PairingView getDefaultNextView() {
        switch("actiiv") {
            case "acerRedesign":
                mNext = new TouchUpToDateView(getContext(), getListener());
                return mNext;
            default:
                mNext = new TouchConnectedView(getContext(), getListener());
                return mNext;
        }
    }

    @Override
    public void onUpdateCompleted() {
        switch("actiiv") {
            case "acerRedesign":
                mNext = new TouchUpToDateView(getContext(), getListener());
                break;
            default:
                // mNext is assigned before super.onUpdateCompleted, so it already holds the
                // connected screen when the base method runs.
                mNext = new TouchConnectedView(getContext(), getListener());
                break;
        }

        super.onUpdateCompleted();

    }

    @Override
    public void onUpdateFailed(String error) {
        // The error text is passed to the next screen so it can carry the failure reason.
        mNext = new TouchUnableToCompleteUpdateView(getContext(), getListener(), error);
        notifyNextClicked();
    }

    @Override
    public PairingView getBackView() {
        return null;
    }

    @Override
    public PairingView getNextView() {
        return new TouchUpToDateView(getContext(), getListener());
    }


    /**
     * Called only from the constructor's super(...) arguments, which is why it cannot be an
     * instance method.
     */
    private static int getImageId() {
        switch("actiiv") {
            case "acerRedesign":
                return R.drawable.touch_big;
            default:
                return R.drawable.firmware_touch_android;
        }
    }



}
