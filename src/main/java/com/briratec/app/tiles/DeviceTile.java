/*
 * Shows the paired device on a half-width home tile and keeps its status line current from three
 * inputs: the connection flag, the last sync time and the running operation. setConnected,
 * setSynced and setOpStatus each store their value and then call updateStatusText, which rebuilds
 * the status string from all three, so these calls can come in any order. onMeasure sizes the
 * children from the padded area, and onLayout pins the texts to its corners and centres the
 * picture in the tile.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.actiiv.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.listeners.OnDeviceUpdatedListener;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

/**
 * Half-width tile of the paired device: its name and picture, the battery level, the connection or
 * sync state and, when new firmware is waiting, an update badge. Tapping it opens the device
 * options.
 */
public class DeviceTile extends Tile implements OnDeviceUpdatedListener {

    private final TypefaceTextView nameView;
    private final ImageView iconView;
    private final TypefaceTextView batteryView;
    private final TypefaceTextView statusView;
    private final TypefaceTextView updateView;

    /**
     * Starts false, so the status reads as not connected until setConnected(true).
     */
    private boolean connected = false;
    /* Empty until a sync time is known. */
    private String sLastSynced = "";
    /**
     * Null until setOpStatus; while null the connected status shows no operation.
     */
    private BriratecOperationStatus opStatus;

    public DeviceTile(Context context, AttributeSet attrs) {
        super(context, attrs, Tile.Size.HALF_WIDTH);

        nameView = addText(context, TypefaceTextView.Font.OPEN_SANS_LIGHT, 22, R.color.mine_shaft);
        batteryView = addText(context, TypefaceTextView.Font.OPEN_SANS_SEMI_BOLD, 14, R.color.mine_shaft);
        batteryView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tile_device_battery, 0, 0, 0);
        batteryView.setContentDescription(getResources().getString(R.string.battery_percent_cont_desc));
        statusView = addText(context, TypefaceTextView.Font.OPEN_SANS, 13, R.color.grayish);
        statusView.setContentDescription(getResources().getString(R.string.device_status_cont_desc));
        updateView = addText(context, TypefaceTextView.Font.OPEN_SANS_BOLD, 12, R.color.white);
        updateView.setBackgroundColor(getResources().getColor(R.color.briratec_green));
        updateView.setText(R.string.update_available);
        // INVISIBLE rather than GONE keeps the badge measured and placed, so setHasUpdate only has
        // to flip its visibility.
        updateView.setVisibility(INVISIBLE);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView);

        // Must run after statusView is created; with no connection and no sync time known yet it
        // shows the not-connected text.
        updateStatusText();
    }

    /**
     * Builds a single-line text child in the given font, size in sp and colour, adds it to this
     * tile and returns it; single line keeps each text one line high for the corner layout.
     */
    private TypefaceTextView addText(Context context, TypefaceTextView.Font font, int sizeSp, int colorId) {
        TypefaceTextView textView = new TypefaceTextView(context);
        textView.setTypefaceFromName(font.getName());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(getResources().getColor(colorId));
        textView.setSingleLine();
        addView(textView);
        return textView;
    }

    @Override
    public void onDeviceUpdated(PeripheralUtil.Device device) {
        // An unrecognised peripheral name gives no device; the tile keeps what it shows.
        if (device != null) {
            nameView.setText(device.getNameId());
            iconView.setImageResource(device.getIconId());
        }
    }

    public void setHasUpdate(boolean hasUpdate) {
        updateView.setVisibility(hasUpdate ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setBatteryPercent(int percentBattery) {
        // A negative percent is ignored and the last shown value stays; requestLayout is needed
        // because the battery text's width decides how much room onMeasure leaves for the name.
        if (percentBattery >= 0) {
            batteryView.setText(String.format(getResources().getString(R.string.percent), percentBattery));
            requestLayout();
        }
    }

    @Override
    public void setConnected(boolean connected) {
        this.connected = connected;
        updateStatusText();
    }

    /**
     * lastSync is in milliseconds; 0 means the device never synced.
     */
    @Override
    public void setSynced(long lastSync) {
        if (lastSync > 0) {
            // Both times go to DateUtil in seconds; for example 1,700,000,000,123 ms becomes
            // 1,700,000,000 s. A value of 0 or less leaves any earlier sync text in place.
            sLastSynced = DateUtil.timeStringFromTimeStamp(getContext(), lastSync / 1000, System.currentTimeMillis() / 1000);
            updateStatusText();
        }
    }

    @Override
    public void setOpStatus(BriratecOperationStatus status) {
        opStatus = status;
        updateStatusText();
    }

    /**
     * Connected shows the running sync or update with its progress, else "connected". Not
     * connected shows the last sync time when known.
     */
    private void updateStatusText() {
        String status;
        if (connected) {
            status = getResources().getString(R.string.connected_capital);
            // At progress 100 or more, or for an operation type other than sync or update, the
            // text stays "connected"; a sync at 42 shows the op_sync text followed by "42%".
            if (opStatus != null && opStatus.progress() < 100) {
                switch (opStatus.type()) {
                    case BRIRATEC_OPERATION_SYNC:
                        status = getResources().getString(R.string.op_sync) + " " + opStatus.progress() + "%";
                        break;
                    case BRIRATEC_OPERATION_UPDATE:
                        status = getResources().getString(R.string.op_update) + " " + opStatus.progress() + "%";
                        break;
                    default:
                        break;
                }
            }
        } else if (sLastSynced.equals("")) {
            status = getResources().getString(R.string.not_connected_capital);
        } else {
            status = String.format(getResources().getString(R.string.last_synced_colon), sLastSynced);
        }
        statusView.setText(status);
        // The status text can change width, so the tile is laid out again.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Math.max below keeps specs at 0 when padding exceeds the measured size.
        int innerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int textWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(innerWidth, 0), MeasureSpec.AT_MOST);
        int textHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        batteryView.measure(textWidthSpec, textHeightSpec);
        // The battery text is measured first so the name gets only the remaining width: with 400
        // px inside and a 90 px battery text the name is capped at 310 px.
        nameView.measure(MeasureSpec.makeMeasureSpec(Math.max(innerWidth - batteryView.getMeasuredWidth(), 0), MeasureSpec.AT_MOST), textHeightSpec);
        statusView.measure(textWidthSpec, textHeightSpec);
        updateView.measure(textWidthSpec, textHeightSpec);
        // The picture is an exact square of 45% of the inner height; 300 px inside gives 135 px.
        int iconSize = MeasureSpec.makeMeasureSpec(Math.max(innerHeight * 45 / 100, 0), MeasureSpec.EXACTLY);
        iconView.measure(iconSize, iconSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getMeasuredWidth() - getPaddingRight();
        int bottom = getMeasuredHeight() - getPaddingBottom();

        nameView.layout(left, top, left + nameView.getMeasuredWidth(), top + nameView.getMeasuredHeight());
        batteryView.layout(right - batteryView.getMeasuredWidth(), top, right, top + batteryView.getMeasuredHeight());
        statusView.layout(left, bottom - statusView.getMeasuredHeight(), left + statusView.getMeasuredWidth(), bottom);
        // The update badge sits right-aligned directly on top of the status line.
        int updateBottom = bottom - statusView.getMeasuredHeight();
        updateView.layout(right - updateView.getMeasuredWidth(), updateBottom - updateView.getMeasuredHeight(), right, updateBottom);

        // Centred on the whole tile, padding included, not on the padded area.
        int iconLeft = (getMeasuredWidth() - iconView.getMeasuredWidth()) / 2;
        int iconTop = (getMeasuredHeight() - iconView.getMeasuredHeight()) / 2;
        iconView.layout(iconLeft, iconTop, iconLeft + iconView.getMeasuredWidth(), iconTop + iconView.getMeasuredHeight());
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        // Tile.onClick opens the device settings with this type and no bundle.
        return BriratecMainActivity.FragmentType.DEVICE_SETTINGS;
    }
}
