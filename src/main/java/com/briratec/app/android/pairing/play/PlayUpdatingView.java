package com.briratec.app.android.pairing.play;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.android.pairing.UpdatingView;

@SuppressLint("ViewConstructor")
public class PlayUpdatingView extends UpdatingView {

    public PlayUpdatingView(Context context, OnPairingAction listener) {
        super(context, listener, R.string.briratec, R.string.play, R.drawable.play_icon, R.drawable.play_icon);
    }

    @Override
    public PairingView getDefaultNextView() {
        return new PlayConnectedView(getContext(), getListener());
    }

    /**
     * There is no Play failure screen; the update screen has already shown the error, so the
     * flow goes on to the connected step.
     */
    @Override
    public void onUpdateFailed(String error) {
        mNext = new PlayConnectedView(getContext(), getListener());
        notifyNextClicked();
    }
}
