/*
 * The final screen of the Play pairing flow, built on the shared connected screen with the Play
 * name and icon. Its next button is rewired so that a click ends pairing instead of moving to
 * another step.
 */
package com.briratec.app.android.pairing.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.ConnectedView;
import com.briratec.app.android.pairing.PairingView;

/**
 * Last step of the Play flow: the Play has no wearing and sizing step, so next finishes pairing.
 */
@SuppressLint("ViewConstructor")
public class PlayConnectedView extends ConnectedView {

    public PlayConnectedView(Context context, OnPairingAction listener) {
        super(context, listener, R.string.play, R.drawable.play_icon);
    }

    @Override
    protected void setClickables() {
        super.setClickables();
        // This runs after super.setClickables(), so this listener replaces any listener the
        // superclass put on the next button.
        findViewById(R.id.next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyPairingFinished();
            }
        });
    }

    @Override
    public PairingView getBackView() {
        // Both directions return null, because the next button's own listener ends pairing instead
        // of asking for a following view.
        return null;
    }

    @Override
    public PairingView getNextView() {
        return null;
    }
}
