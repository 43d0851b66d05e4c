/*
 * Asks for the height, weight, stride length and unit system missing from a profile, and returns
 * them to the host activity on submit. The three click listeners report edited values back through
 * the listener callbacks, and each callback ends in updateTexts. updateTexts passes the current
 * unit and values to the listeners and redraws the three texts. Until the user sets the stride,
 * every new height also resets the stride.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.listeners.HeightClickListener;
import com.briratec.app.android.listeners.StrideClickListener;
import com.briratec.app.android.listeners.WeightClickListener;
import com.briratec.app.util.WeightsAndMeasuresUtil;

/**
 * Completes a profile that came without height and weight (Facebook sign-in) and hands height,
 * weight, stride length and units to the host activity.
 */
public class FacebookRegistrationFragment extends Fragment implements HeightClickListener.HeightChangedListener,
        WeightClickListener.WeightChangedListener, StrideClickListener.StrideLengthChangedListener {

    /**
     * The host activity must implement this.
     */
    public interface OnFacebookRegistrationEntryCompleteListener {
        /**
         * Values are passed in the units the fields hold; units says which system the user chose.
         */
        void onFacebookRegistrationEntryComplete(double height, double weight, double stride, int units);
    }

    private TextView heightText;
    private TextView weightText;
    private TextView strideText;
    private double height = 152.4;
    private double weight = 65.7709;
    /**
     * Field initializers run in order, so height is already 152.4 here and stride starts at 0.414
     * × 152.4 = 63.0936, in the same unit as height.
     */
    private double stride = 0.414 * height;
    // The stride follows the height until the user sets it.
    private boolean strideSet = false;
    // 1 = imperial, 0 = metric
    private int units = 1;

    /**
     * Each listener gets this fragment as its callback, so edits return through onHeightChanged,
     * onWeightChanged and onStrideLengthChanged.
     */
    private final HeightClickListener heightClickListener = new HeightClickListener(this);
    private final WeightClickListener weightClickListener = new WeightClickListener(this);
    private final StrideClickListener strideClickListener = new StrideClickListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.facebook_registration, container, false);

        heightText = (TextView) view.findViewById(R.id.height_display);
        weightText = (TextView) view.findViewById(R.id.weight_display);
        strideText = (TextView) view.findViewById(R.id.stride_display);
        heightText.setOnClickListener(heightClickListener);
        weightText.setOnClickListener(weightClickListener);
        strideText.setOnClickListener(strideClickListener);
        // Called before the units listener is set, so the first draw uses the default units of 1.
        updateTexts();

        RadioGroup unitsRadioGroup = (RadioGroup) view.findViewById(R.id.unitsSelector);
        unitsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than buttonImperial counts as metric. Only the display
                // changes; the stored values stay as they are.
                units = checkedId == R.id.buttonImperial ? 1 : 0;
                updateTexts();
            }
        });

        view.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnFacebookRegistrationEntryCompleteListener) getActivity())
                        .onFacebookRegistrationEntryComplete(height, weight, stride, units);
            }
        });
        return view;
    }

    /**
     * The listeners are updated first so the next edit starts from the current unit and value,
     * then the three texts are redrawn.
     */
    private void updateTexts() {
        heightClickListener.update(units, height);
        weightClickListener.update(units, weight);
        strideClickListener.update(units, stride);
        heightText.setText(WeightsAndMeasuresUtil.getHeightString(getActivity(), units, height));
        weightText.setText(WeightsAndMeasuresUtil.getWeightString(getActivity(), units, weight));
        strideText.setText(WeightsAndMeasuresUtil.getStrideString(getActivity(), units, stride));
    }

    @Override
    public void onHeightChanged(double height) {
        // Uses the new height from the parameter; for example a height of 180 gives a stride of
        // 0.414 × 180 = 74.52. Once the stride has been set, height changes leave it alone.
        if (!strideSet) {
            stride = 0.414 * height;
        }
        this.height = height;
        updateTexts();
    }

    @Override
    public void onWeightChanged(double weight) {
        this.weight = weight;
        updateTexts();
    }

    @Override
    public void onStrideLengthChanged(double stride) {
        this.stride = stride;
        // From here on, onHeightChanged no longer changes the stride.
        strideSet = true;
        updateTexts();
    }
}
