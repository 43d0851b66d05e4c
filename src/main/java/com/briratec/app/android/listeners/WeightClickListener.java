package com.briratec.app.android.listeners;

import android.view.View;

import com.briratec.app.android.dialogs.BriratecDimensionsInputDialog;

/**
 * Opens the weight editor in the units last given, starting from the last known value, and hands the
 * metric value the user enters on to the WeightChangedListener.
 */
public class WeightClickListener implements View.OnClickListener, BriratecDimensionsInputDialog.ReturnValueListener {

    public interface WeightChangedListener {
        void onWeightChanged(double weight);
    }

    private final WeightChangedListener listener;
    // 1 = imperial, 0 = metric
    private int units;
    private double weight;

    public WeightClickListener(WeightChangedListener listener) {
        this.listener = listener;
    }

    public void update(int units) {
        this.units = units;
    }

    public void update(int units, double weight) {
        this.units = units;
        this.weight = weight;
    }

    @Override
    public void onClick(View v) {
        new BriratecDimensionsInputDialog(v.getContext(), BriratecDimensionsInputDialog.DimensionType.WEIGHT, units, weight, this).show();
    }

    @Override
    public void onValidInputSubmitted(BriratecDimensionsInputDialog.DimensionType type, double valueInMetric) {
        weight = valueInMetric;
        listener.onWeightChanged(valueInMetric);
    }
}
