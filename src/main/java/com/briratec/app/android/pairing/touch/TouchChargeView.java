/*
 * Charging step of the Touch pairing flow. It shows the charge layout and opens a help web page
 * when charge_help is tapped. It leads back to the cradle-charging screen and forward to the sync
 * screen, building a new view on each request.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class TouchChargeView extends PairingView {

    public TouchChargeView(Context context, OnPairingAction listener) {
        super(context, listener);
    }

    @Override
    protected void onViewCreation(Integer... data) {
        super.onViewCreation();
        addView(R.layout.touch_charge_layout);
    }

    @Override
    protected void setClickables() {
        super.setClickables();

        // charge_help is part of touch_charge_layout, so this lookup only finds it after
        // onViewCreation has added that layout.
        View chargeHelp = findViewById(R.id.charge_help);
        chargeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from a string resource, and ACTION_VIEW lets whichever app
                // handles links open it. startActivity throws ActivityNotFoundException if no app
                // can.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.PAIRING_TOUCH_URL_LIGHTS)));
                getContext().startActivity(browserIntent);
            }
        });
    }

    @Override
    public PairingView getBackView() {
        return new TouchChargeInCradleView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new TouchSyncView(getContext(), getListener());
    }
}
