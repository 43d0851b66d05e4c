/*
 * Fusion number entry step: back returns to the sync step and next starts connecting with the
 * entered code. getCode prefers the local code field when it is set and otherwise falls back to
 * the parent's value, and that result is what the connecting view receives.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.pairing.EnterNumbersView;
import com.briratec.app.android.pairing.PairingView;

public class FusionEnterNumbersView extends EnterNumbersView {
    private String code = null;

    public FusionEnterNumbersView(Context context, OnPairingAction parent) {
        super(context, parent);
    }

    @Override
    public PairingView getBackView() {
        return new FusionSyncView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new FusionConnectingView(getContext(), getListener(), getCode());
    }

    @Override
    protected String getCode() {
        return code != null ? code : super.getCode();
    }
}
