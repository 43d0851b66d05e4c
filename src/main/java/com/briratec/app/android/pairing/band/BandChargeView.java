/*
 * Shows the band charging step of the pairing flow by inflating its layout on top of the base
 * pairing view, and wires a help button that opens a web page. Back returns to the cradle step and
 * forward moves on to the sync step, each call building a fresh view bound to the same listener.
 */
package com.briratec.app.android.pairing.band;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;

@SuppressLint("ViewConstructor")
public class BandChargeView extends PairingView {
    public BandChargeView(Context context, OnPairingAction parent) {
        super(context, parent);
    }

    @Override
    protected void onViewCreation(Integer... args) {
        super.onViewCreation();
        addView(R.layout.band_charge_four_layout);
    }

    @Override
    protected void setClickables() {
        super.setClickables();

        findViewById(R.id.charge_help).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from a string resource on each tap and handed to whatever
                // activity handles ACTION_VIEW for it, normally a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.PAIRING_BAND_URL_LIGHTS)));
                getContext().startActivity(browserIntent);
            }
        });
    }

    @Override
    public PairingView getBackView() {
        return new BandChargeInCradleView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new BandSyncView(getContext(), getListener());
    }
}
