package com.briratec.app.android.listeners;

import android.view.View;

import com.briratec.app.android.dialogs.BriratecDimensionsInputDialog;

/**
 * Opens the height editor in the units last given, starting from the last known value, and hands the
 * metric value the user enters on to the HeightChangedListener.
 */
public class HeightClickListener implements View.OnClickListener, BriratecDimensionsInputDialog.ReturnValueListener {

    public interface HeightChangedListener {
        void onHeightChanged(double height);
    }

    private final HeightChangedListener listener;
    // 1 = imperial, 0 = metric
    private int units;
    private double height;

    public HeightClickListener(HeightChangedListener listener) {
        this.listener = listener;
    }

    public void update(int units) {
        this.units = units;
    }

    public void update(int units, double height) {
        this.units = units;
        this.height = height;
    }

    @Override
    public void onClick(View v) {
        new BriratecDimensionsInputDialog(v.getContext(), BriratecDimensionsInputDialog.DimensionType.HEIGHT, units, height, this).show();
    }

    @Override
    public void onValidInputSubmitted(BriratecDimensionsInputDialog.DimensionType type, double valueInMetric) {
        height = valueInMetric;
        listener.onHeightChanged(valueInMetric);
    }
}
