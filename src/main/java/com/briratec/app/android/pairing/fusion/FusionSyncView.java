/*
 * A pairing step that reuses the shared sync layout for the Fusion. onViewCreation fills the
 * layout's description by formatting the sync_desc template with the Fusion name, and sets the
 * Fusion picture. The back and next methods each build a new view on the same context and
 * listener.
 */
package com.briratec.app.android.pairing.fusion;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;

/**
 * Tells the user how to make the Fusion show its pairing code. Next goes to the code entry.
 */
public class FusionSyncView extends PairingView {
    public FusionSyncView(Context context, OnPairingAction parent) {
        super(context, parent);
    }

    @Override
    protected void onViewCreation(Integer... args) {
        super.onViewCreation();
        // Add the layout before the findViewById calls below; otherwise they return null and the
        // setText and setImageResource calls throw.
        addView(R.layout.touch_sync_layout);
        ((TextView) findViewById(R.id.desc)).setText(String.format(getResources().getString(
                R.string.sync_desc), getResources().getString(R.string.fusion)));
        ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.meet_fusion);
    }

    @Override
    public PairingView getBackView() {
        return new FusionChargeInCradleView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new FusionEnterNumbersView(getContext(), getListener());
    }
}
