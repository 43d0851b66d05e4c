/*
 * A pairing step that fills the shared sync layout for the Touch. onViewCreation formats the
 * sync_desc template with the Touch name and shows the large Touch picture. Back and next each
 * build a new view, on the same context and listener, for the cradle step or the code entry step.
 */
package com.briratec.app.android.pairing.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.pairing.PairingView;

/**
 * Tells the user how to make the Touch show its pairing code. Next goes to the code entry.
 */
@SuppressLint("ViewConstructor")
public class TouchSyncView extends PairingView {

    public TouchSyncView(Context context, OnPairingAction listener) {
        super(context, listener);
    }

    @Override
    protected void onViewCreation(Integer... data) {
        super.onViewCreation();
        // Add the layout before the desc and image lookups below; otherwise findViewById returns
        // null and the calls on it throw.
        addView(R.layout.touch_sync_layout);
        ((TextView) findViewById(R.id.desc)).setText(String.format(getResources().getString(
                R.string.sync_desc), getResources().getString(R.string.touch)));
        ((ImageView) findViewById(R.id.image)).setImageResource(R.drawable.touch_big);
    }

    @Override
    public PairingView getBackView() {
        // Going back returns to the charge-in-cradle step.
        return new TouchChargeInCradleView(getContext(), getListener());
    }

    @Override
    public PairingView getNextView() {
        return new TouchEnterNumbersView(getContext(), getListener());
    }
}
