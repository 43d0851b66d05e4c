/*
 * Shows a device's debug details by reading a serialized DeviceInfo and a peripheral name from the
 * arguments and writing each value into a TextView of the debug layout.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.sdk.DeviceInfo;

public class DeviceDebugInfoFragment extends Fragment {

    public final static String FRAGMENT_TAG = "fragment_DEVICE_DEBUG_INFO";
    private static final boolean showFormat = true;

    public static final String BUNDLE_DEVICE_INFO = "bundle_device_info";
    public static final String BUNDLE_PERIPHERAL_NAME = "bundle_peripheral";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_debug_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both argument keys are expected to be present, because deviceInfo is used without a null
        // check.
        final Bundle arguments = getArguments();
        DeviceInfo deviceInfo = (DeviceInfo) arguments.getSerializable(BUNDLE_DEVICE_INFO);
        String peripheral = arguments.getString(BUNDLE_PERIPHERAL_NAME);

        // The snid row and its divider are hidden on this screen.
        getView().findViewById(R.id.snid_element).setVisibility(View.GONE);
        getView().findViewById(R.id.snid_divider).setVisibility(View.GONE);

        setText(R.id.device_id, peripheral);
        setText(R.id.hardware_version, deviceInfo.getMcuHW());
        setText(R.id.software_version, deviceInfo.getMcuSW());
        setText(R.id.radio_version, deviceInfo.getRadioHW());
        setText(R.id.crc, deviceInfo.getCrc());
        // The reset count is numeric, so it is converted to a String before being shown.
        setText(R.id.debug_count, String.valueOf(deviceInfo.getResetCount()));
    }

    /**
     * This is called only from onActivityCreated, after onCreateView has returned the layout, so
     * getView() is set there.
     */
    private void setText(int viewId, String text) {
        ((TextView) getView().findViewById(viewId)).setText(text);
    }
}
