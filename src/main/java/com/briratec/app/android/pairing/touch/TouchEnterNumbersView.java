/*
 * Code-entry step for Touch: back returns to the sync screen, and next starts a connection with
 * the entered code.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.pairing.EnterNumbersView;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class TouchEnterNumbersView extends EnterNumbersView {

    private String code = null;


    public TouchEnterNumbersView(Context context, OnPairingAction listener) {
        super(context, listener);
    }

    @Override
    public PairingView getBackView() {
        return new TouchSyncView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        // getCode is read when next is requested, and the new TouchConnectingView registers that
        // code in its constructor.
        return new TouchConnectingView(getContext(), getListener(), getCode());
    }

    @Override
    protected String getCode() {
        // The private field is only ever initialised to null, so this returns the base class's
        // entered code.
        return code != null ? code : super.getCode();
    }

}
