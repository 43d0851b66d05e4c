/*
 * Shows a spinner while a Play device is authorized, and picks where the pairing flow goes from
 * the authorization callbacks it receives as a PairingFragment.AuthorizationListener. mNext starts
 * null and is set by onAuthComplete, to the connected screen, or by onConnectionFailed, back to
 * the intro after an error dialog. Each of these is followed by notifyNextClicked, and getNextView
 * returns the chosen screen. mReadyToFinish becomes true once an encrypted token arrives and is
 * reported through isReadyToFinishConnection; the other callbacks do nothing.
 */
package com.briratec.app.android.pairing.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.pairing.PairingFragment;
import com.briratec.app.android.pairing.PairingView;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.sdk.datatypes.ConnectionStage;

@SuppressLint("ViewConstructor")
public class PlayConnectingView extends PairingView implements PairingFragment.AuthorizationListener {

    /**
     * Null until onAuthComplete or onConnectionFailed runs; getNextView returns it unchanged, so
     * it can be null before then.
     */
    private PairingView mNext;
    /**
     * Only ever set to true, by onEncryptedTokenRecieved, and never reset within this view.
     */
    private boolean mReadyToFinish = false;

    public PlayConnectingView(Context context, OnPairingAction listener) {
        super(context, listener);
    }

    @Override
    public void onViewCreation(Integer... data) {
        super.onViewCreation();

        addView(R.layout.play_config_connecting);

        // Must follow addView, because the spinner's ImageView is looked up in the layout added
        // just above.
        showAnimation();
    }

    private void showAnimation() {
        // show a progress spinner
        ImageView progressView = (ImageView)findViewById(R.id.progress_animation);
        // The cast needs progress_animation's background to be an AnimationDrawable; any other
        // drawable type throws ClassCastException here.
        AnimationDrawable animation = (AnimationDrawable) progressView.getBackground();
        animation.start();
    }

    @Override
    public PairingView getBackView() {
        return new PlayBluetoothView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return mNext;
    }

    @Override
    public void onAuthComplete(PeripheralUtil.Device device) {
        // Assigned before notifyNextClicked, so a getNextView call made from there already returns
        // the connected screen.
        mNext = new PlayConnectedView(getContext(), getListener());
        notifyNextClicked();
    }


    @Override
    public void onAuthDeviceWithServerState() {
        // nothing to do
    }

    @Override
    public void onEncryptedTokenRecieved() {
        // we're ready to finish
        mReadyToFinish = true;
    }

    @Override
    public boolean isReadyToFinishConnection() {
        return mReadyToFinish;
    }

    @Override
    public void onNotAuthedState() {
        // nothing to do here
    }

    @Override
    public void onConnectionFailed(ConnectionStage connectionStage) {
        // some kind of error
        BriratecInfoDialog errorDialog = new BriratecInfoDialog(getContext());
        errorDialog.setWarningMode();
        errorDialog.setMessage(R.string.error_connecting_play);
        errorDialog.show();

        // After the error dialog is shown, the flow is sent back to the Play intro screen instead
        // of staying here.
        mNext = new PlayIntroView(getContext(), getListener());
        notifyNextClicked();
    }

    @Override
    public void onConnected() {
        // ignore
    }

    @Override
    public void onDisconnected() {
        // ignore
    }
}
