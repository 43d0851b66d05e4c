/*
 * Intro screen of the flow with the activity-monitor title and image. After the parent builds the
 * screen, it fills the description text. Next goes to the cradle step.
 */
package com.briratec.app.android.pairing.walgreens;

import android.content.Context;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.IntroView;
import com.briratec.app.android.pairing.PairingView;

public class WalgreensIntroView extends IntroView {

    public WalgreensIntroView(Context pContext, OnPairingAction listener) {
        super(pContext, listener, R.string.activity_monitor, R.drawable.image_fusion);
    }

    @Override
    protected void onViewCreation(Integer... params) {
        super.onViewCreation(params);

        TextView lDesc = (TextView)findViewById(R.id.desc);
        // params[0] must be a string resource id and is inserted into the description format
        // string. Calling this with no params throws ArrayIndexOutOfBoundsException.
        lDesc.setText(String.format(getResources().getString(R.string.meet_your_walgreens_device_desc), getResources().getString(params[0])));
    }

    @Override
    public PairingView getNextView() {
        return new WalgreensChargeInCradleView(getContext(), getListener());
    }

}
