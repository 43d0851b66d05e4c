package com.briratec.app.android.listeners;

import android.view.View;

import com.briratec.app.android.dialogs.BriratecDimensionsInputDialog;

/**
 * Opens the stride length editor in the units last given, starting from the last known value, and hands the
 * metric value the user enters on to the StrideLengthChangedListener.
 */
public class StrideClickListener implements View.OnClickListener, BriratecDimensionsInputDialog.ReturnValueListener {

    public interface StrideLengthChangedListener {
        void onStrideLengthChanged(double stride);
    }

    private final StrideLengthChangedListener listener;
    // 1 = imperial, 0 = metric
    private int units;
    private double stride;

    public StrideClickListener(StrideLengthChangedListener listener) {
        this.listener = listener;
    }

    public void update(int units) {
        this.units = units;
    }

    public void update(int units, double stride) {
        this.units = units;
        this.stride = stride;
    }

    @Override
    public void onClick(View v) {
        new BriratecDimensionsInputDialog(v.getContext(), BriratecDimensionsInputDialog.DimensionType.STRIDE, units, stride, this).show();
    }

    @Override
    public void onValidInputSubmitted(BriratecDimensionsInputDialog.DimensionType type, double valueInMetric) {
        stride = valueInMetric;
        listener.onStrideLengthChanged(valueInMetric);
    }
}
