/*
 * Fusion connecting step, built with the code the user entered; the code is registered with the
 * shared connecting view and also kept so it can be handed to the not-found screen. When
 * connecting fails, the failing stage decides the next screen, which is stored in mNext before the
 * listener is asked to advance. Back returns to number entry.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectingView;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.sdk.datatypes.ConnectionStage;

public class FusionConnectingView extends ConnectingView {
    protected final String code;

    public FusionConnectingView(Context context, OnPairingAction parent, String code) {
        super(context, parent, R.string.fusion, R.drawable.fusion_charge);
        registerCode(code);
        this.code = code;
    }

    @Override
    public void onViewCreation(Integer... params) {
        super.onViewCreation(params);
        showFirstAnimation();
    }

    @Override
    public void onConnectionFailed(ConnectionStage connectionStage) {
        switch (connectionStage) {
            // A failure while scanning leads to the not-found screen with the same code; any other
            // stage goes to the still-not-working screen with the current step as its backSteps.
            case SCANNING:
                mNext = new FusionNotFoundView(getContext(), getListener(), code);
                break;
            default:
                mNext = new FusionStillNotWorkingView(getContext(), getListener(), getCurrentStep());
                break;
        }
        notifyNextClicked();
    }

    @Override
    public PairingView getBackView() {
        return new FusionEnterNumbersView(getContext(), getListener());
    }
}
