/*
 * Shows a device's battery level and connection status on a double-width ring tile.
 * setBatteryPercent writes the percentage label and fills the ring. setConnected, setSynced and
 * setOpStatus each store their input and call updateStatusText, which rebuilds the status line
 * from the connected flag, the last-sync text and the operation status. onMeasure and onLayout run
 * after the parent's passes, so the percentage label can be sized and centred on a ring the parent
 * has already placed.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ScaleUtil;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

/**
 * DoubleDeviceTile class
 *
 */
public class DoubleDeviceTile extends DoubleTileWithRing {

    private static final String TAG = "Device Tile";
    /**
     * Formatted last-sync time. It stays empty until setSynced runs while disconnected, and
     * updateStatusText reads empty as never synced.
     */
    private String sLastSynced = "";
    private boolean connected = false;
    private TypefaceTextView batteryPercent;
    private TypefaceTextView statusTextView;
    private BriratecOperationStatus opStatus;

    /**
     * Initializes a new instance of the DoubleDeviceTile class.
     */
    public DoubleDeviceTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.acer_device_tile));

        // The label is added as a child, so this tile measures and places it itself in onMeasure
        // and onLayout.
        batteryPercent = new TypefaceTextView(context);
        batteryPercent.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS_BOLD.getName());
        batteryPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        batteryPercent.setTextColor(getResources().getColor(R.color.white));
        batteryPercent.setGravity(Gravity.CENTER_VERTICAL);
        batteryPercent.setContentDescription(getResources().getString(R.string.battery_percent_cont_desc));
        addView(batteryPercent);
        setRightIcon(R.drawable.ic_tile_device_battery);

        statusTextView = new TypefaceTextView(context);
        statusTextView.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS.getName());
        this.addView(statusTextView);

    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure because the label is scaled from this tile's measured width
        // and height against the mock window size, using design sizes 77 by 60.
        batteryPercent.measure(
                ScaleUtil.getScaledDimension(getMeasuredWidth(), getMockWindowWidth(), 77),
                ScaleUtil.getScaledDimension(getMeasuredHeight(), getMockWindowHeight(), 60)
        );

    }
    /* (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The parent must lay out first. The label then takes the ring's horizontal centre from
        // getLeftViewMargin and is centred vertically: a 333 px tile and a 60 px label give top
        // 136 and bottom 196.
        super.onLayout(changed, l, t, r, b);
        //Place percent text near center of the ring
        batteryPercent.layout(
                getLeftViewMargin(batteryPercent),
                getMeasuredHeight()/2 - batteryPercent.getMeasuredHeight()/2,
                getLeftViewMargin(batteryPercent) + batteryPercent.getMeasuredWidth(),
                getMeasuredHeight()/2 + batteryPercent.getMeasuredHeight()/2
        );
    }

    public void setHasUpdate(boolean hasUpdate) {
        //TODO:implement.
    }

    /**
     * Set connected status, and update posts text with status
     * @param connectedStatus true if connected, false otherwise
     */
    @Override
    public void setConnected(boolean connectedStatus) {
        // The flag is stored before updateStatusText reads it, and postInvalidate only queues a
        // redraw, so this can also be called off the UI thread.
        connected = connectedStatus;
        updateStatusText();
        postInvalidate();
    }

    /**
     * Check if device is connected or disconnected
     * @return true if connected, otherwise false
     */
    public boolean getConnected() {
        return connected;
    }

    /**
     * Set the last sync status
     */
    @Override
    public void setSynced(long lastSync) {
        // A sync time is recorded only while disconnected. When connected the call is ignored, and
        // the status line keeps showing the connection or operation state.
        if(!connected) {
            // Both the sync stamp and the current time are divided by 1000, so lastSync is read as
            // milliseconds and DateUtil receives seconds.
            sLastSynced = DateUtil.timeStringFromTimeStamp(
                    getContext(),
                    lastSync / 1000,
                    System.currentTimeMillis() / 1000
            );
            updateStatusText();
        }
    }

    @Override
    public void setOpStatus(BriratecOperationStatus newStatus){
        // While connected, updateStatusText overwrites this with the PeripheralManager's current
        // status, so the value passed here only lasts while disconnected.
        opStatus = newStatus;
        updateStatusText();
    }

    /**
     * Update display of the bottom of the tile, below the bottom
     *
     */
    private void updateStatusText() {
        // Every call resets the main text and looks the status view up again inside the tile info
        // view, so from the first update on the field points at that view rather than the one
        // built in the constructor.
        TextView deviceType = (TextView)findViewById(R.id.main_text);
        deviceType.setText(getResources().getString(R.string.leap_capital));

        statusTextView = (TypefaceTextView)getTileInfoText().findViewById(R.id.tile_type_text);
        statusTextView.setContentDescription(getResources().getString(R.string.device_status_cont_desc));
        if(connected) {
            // Connected state always reads the live status from PeripheralManager instead of
            // relying on the last setOpStatus call.
            opStatus = PeripheralManager.getInstance(getContext()).getOperationStatus();
            // A missing status, or progress of 100 or more, reads as plain connected. For example,
            // a sync that reports 100 no longer shows a percentage.
            if(opStatus == null || (opStatus != null && opStatus.progress() >= 100)){
                //device is connected but there is no status.
                statusTextView.setText(R.string.connected_capital);
            } else {
                // Only sync and update show their progress, as the label plus for example " 45%".
                // Idle, auth and unknown fall back to connected, and any other type shows the
                // unknown label with its progress.
                switch (opStatus.type()){
                    case BRIRATEC_OPERATION_IDLE:
                        statusTextView.setText(R.string.connected_capital);
                        break;
                    case BRIRATEC_OPERATION_AUTH:
                        statusTextView.setText(R.string.connected_capital);
                        break;
                    case BRIRATEC_OPERATION_SYNC:
                        statusTextView.setText(getContext().getString(R.string.op_sync) + " " + opStatus.progress() + "%");
                        break;
                    case BRIRATEC_OPERATION_UPDATE:
                        statusTextView.setText(getContext().getString(R.string.op_update) + " " + opStatus.progress() + "%");
                        break;
                    case BRIRATEC_OPERATION_UNKNOWN:
                        statusTextView.setText(R.string.connected_capital);
                        break;
                    default:
                        statusTextView.setText(getContext().getString(R.string.op_unknown) + " " + opStatus.progress() + "%");
                        break;
                }
            }

        } else {
            // An empty sync string means setSynced never ran while disconnected, so there is no
            // last-sync time to show.
            if(sLastSynced.equals("")) { //not sync'ed because never synced
                statusTextView.setText(R.string.not_connected_capital);
            } else { //not connected because connection was lost
                // The resource string is a format pattern that takes the formatted sync time as
                // its one argument.
                String str = getResources().getString(R.string.last_synced_colon);
                statusTextView.setText(String.format(str, sLastSynced));
            }
        }
    }

    /**
     * Set the battery percent for the device and fill the ring
     * @param percentBattery is 0 to 100 percent was 10 instead of 0.10
     */
    @Override
    public void setBatteryPercent(int percentBattery) {
        // Negative values are ignored and leave the previous text and ring in place. There is no
        // upper cap, so 150 would ask for 540 degrees.
        if(percentBattery >= 0) {
            batteryPercent.setText(
                    String.format(
                            getResources().getString(R.string.percent),
                            percentBattery
                    )
            );
            // Integer arithmetic maps percent to degrees: 50 gives 180, and 33 gives 11880 / 100 =
            // 118.
            fillRingProgress(360 * percentBattery / 100);
            invalidate();
        }
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.DEVICE_SETTINGS;
    }

}
