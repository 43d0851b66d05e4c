/*
 * Shows a height and a weight that the user can edit, plus an imperial/metric radio switch, and
 * keeps the values in fields that getHeight, getWeight and getUnits expose to callers.
 * onCreateView inflates the layout and wires the radio group. onActivityCreated then finds the two
 * text views, creates a click listener for each that reports back through onHeightChanged and
 * onWeightChanged, and sets up the info icons. Switching units passes the new units to both
 * listeners and redraws both texts, while the stored numbers stay the same.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.listeners.HeightClickListener;
import com.briratec.app.android.listeners.WeightClickListener;
import com.briratec.app.util.WeightsAndMeasuresUtil;

public class HeightAndWeightFragment extends Fragment implements HeightClickListener.HeightChangedListener,
        WeightClickListener.WeightChangedListener {

	private static final String TAG = "Briratec_HeightAndWeightFragment";
	
	private TextView heightText;
	private TextView weightText;
	/**
	 * Starting values, shown and handed to the listeners before any edit.
	 */
	private double height = 152.4;
	private double weight = 65.7709;
	// 1 = imperial, 0 = metric
	private int currentUnits = 1;

    private HeightClickListener heightClickListener;
    private WeightClickListener weightClickListener;

    public double getHeight() {
        return this.height;
    }

    public double getWeight() {
        return this.weight;
    }

    public int getUnits() {
        return currentUnits;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View heightsAndWeightsView = inflater.inflate(R.layout.heightsandweights, container, false);

        RadioGroup unitsRadioGroup = (RadioGroup) heightsAndWeightsView.findViewById(R.id.unitsSelector);
        // The handler uses both listeners and both text views, which exist only after
        // onActivityCreated has run with a non-null view. Any checked id other than the imperial
        // button counts as metric.
        unitsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.buttonImperial) {
                    currentUnits = 1;
                } else {
                    currentUnits = 0;
                }

                // Passes only the units here, unlike the setup calls that also pass the current
                // value.
                heightClickListener.update(currentUnits);
                weightClickListener.update(currentUnits);
                updateHeightText();
                updateWeightText();
            }
        });

		return heightsAndWeightsView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUpHeightButton();
		setUpWeightButton();
		setUpInfoButtons();
	}

	private void setUpHeightButton() {
		// When the view is missing, the exception is logged to Crashlytics and heightText and
		// heightClickListener stay null.
		if(getView() != null) {
			heightText = (TextView) getView().findViewById(R.id.height_display);
			updateHeightText();
			heightClickListener = new HeightClickListener(this);
			// The listener gets the current units and height before it is attached as the click
			// handler.
			heightClickListener.update(currentUnits, height);
			heightText.setOnClickListener(heightClickListener);
		} else {
			Crashlytics.getInstance().core.logException(new NullPointerException("getView() is null"));
		}
	}
	
	private void setUpWeightButton() {
		if(getView() != null) {
			weightText = (TextView) getView().findViewById(R.id.weight_display);
			updateWeightText();
            weightClickListener = new WeightClickListener(this);
            weightClickListener.update(currentUnits, weight);
			weightText.setOnClickListener(weightClickListener);
		} else {
            Crashlytics.getInstance().core.logException(new NullPointerException("getView() is null"));
		}
	}
	
	private void setUpInfoButtons() {
		if(getView() != null) {
			// The height info dialog gets drawable id 0, while the weight one gets the scale icon.
			setDialog(getView().findViewById(R.id.height_info), R.string.LOGIN_WHY_NEED_HEIGHT, 0);
	        setDialog(getView().findViewById(R.id.weight_info), R.string.LOGIN_WHY_NEED_WEIGHT, R.drawable.icon_scale);
		} else {
            Crashlytics.getInstance().core.logException(new NullPointerException("getView() is null"));
		}
	}
	
	private void setDialog(View view, final int messageId, final int drawableId) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
				dialog.setMessage(messageId);
				dialog.setMessageIcon(drawableId);
				dialog.show();
			}
        });
	}
	
	/**
	 * The text is derived from both the units and the stored value, so one value can be shown in
	 * either system.
	 */
	private void updateHeightText() {
		heightText.setText(WeightsAndMeasuresUtil.getHeightString(getActivity(), currentUnits, height));
	}
	
	private void updateWeightText() {
        weightText.setText(WeightsAndMeasuresUtil.getWeightString(getActivity(), currentUnits, weight));
	}

	@Override
	public void onHeightChanged(double height) {
		this.height = height;
		updateHeightText();
	}

	@Override
	public void onWeightChanged(double weight) {
		this.weight = weight;
		updateWeightText();
	}
}
