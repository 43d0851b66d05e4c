/*
 * Shows the first pairing screen as a grid of device tiles and moves the flow on when one is
 * tapped. initDeviceTiles builds the tile list, and initView hands that list to an adapter that
 * turns each tile into either an image tile or a text tile. The grid's click handler looks up the
 * tapped tile by position in that same list. A click first reports the tile's device and type,
 * then runs the tile's own listener, which stores the screen to show next in mNextView and signals
 * the next step; getNextView simply returns that stored screen.
 */
package com.briratec.app.android.pairing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.pairing.band.BandIntroView;
import com.briratec.app.android.pairing.touch.TouchIntroView;
import com.briratec.app.util.PeripheralUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class SelectDeviceGridView extends PairingView {
    /**
     * PairingView which is displayed after a device tile has been clicked
     */
    private PairingView mNextView;

    /**
     * List of the tiles to be displayed on the Grid View from select device screen
     */
    private ArrayList<DeviceTile> deviceTiles;

    public SelectDeviceGridView(final Context context, final OnPairingAction listener) {
        super(context, listener);
    }

    @Override
    public void onViewCreation(final Integer... deviceRes) {
        super.onViewCreation();
        // The grid layout must be added before initView, since initView looks up the grid by id
        // inside it.
        addView(R.layout.select_device_pairing_grid_layout);
        initView();
    }

    @Override
    protected void setClickables() {
        super.setClickables();
    }

    private void initView() {
        initDeviceTiles();
        // The adapter is given this list object itself, so the grid and the click handler read the
        // same tiles.
        DeviceTileAdapter deviceTileAdapter = new DeviceTileAdapter(getContext(), deviceTiles);
        GridView gridview = (GridView) findViewById(R.id.select_device_grid);
        gridview.setAdapter(deviceTileAdapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final DeviceTile deviceTile = deviceTiles.get(position);
                // The device choice is reported before the tile listener runs, so it is already
                // known when the listener signals the next step.
                notifyDeviceChanged(deviceTile.device, deviceTile.deviceType);
                deviceTile.clickListener.onClick();
            }
        });
    }

    /**
     * Per-tile action run on tap; each one installed in initDeviceTiles picks the next screen and
     * then signals the step.
     */
    interface DeviceTileClickListener {
        void onClick();
    }

    private class DeviceTileAdapter extends ArrayAdapter<DeviceTile> {
        public DeviceTileAdapter(Context context, List<DeviceTile> objects) {
            // Resource id 0 is passed because getView builds every view itself and never uses the
            // adapter's own layout inflation.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DeviceTile deviceTile = getItem(position);
            View deviceTileView;
            ImageView imageView = null;

            // An image id of 0 marks a tile without a device picture; it is drawn as centred text
            // on the tile background instead, and is built fresh on every call rather than reusing
            // convertView.
            if (deviceTile.imageResId == 0) {
                TypefaceTextView deviceTileText = new TypefaceTextView(getContext());
                deviceTileText.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS.getName());
                deviceTileText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                deviceTileText.setBackgroundResource(R.drawable.image_tile);
                deviceTileText.setText(R.string.PAIRING_NO_DEVICE);
                deviceTileText.setTextColor(getResources().getColor(R.color.no_device_color));
                deviceTileText.setGravity(Gravity.CENTER);
                deviceTileText.setContentDescription(getResources().getString(R.string.select_no_device_cont_desc));
                deviceTileView = deviceTileText;
            } else {
                if ("actiiv".equals("acerRedesign")) {
                    if (convertView == null) {
                        deviceTileView = new LinearLayout(getContext());
                        LinearLayout linearLayout = ((LinearLayout)deviceTileView);
                        View view = View.inflate(getContext(), R.layout.select_acer_device_layout, null);
                        linearLayout.addView(view);
                        switch (deviceTile.deviceType) {
                            case FUSION:
                                ((TypefaceTextView)linearLayout.findViewById(R.id.device_type)).setText(getResources().getString(R.string.fusion));
                                linearLayout.findViewById(R.id.device_type).setContentDescription(getResources().getString(R.string.fusion));
                                ImageView image = (ImageView)linearLayout.findViewById(R.id.device_image);
                                image.setPadding(0,20,0,0);
                                break;
                            case TOUCH:
                                ((TypefaceTextView)linearLayout.findViewById(R.id.device_type)).setText(getResources().getString(R.string.touch));
                                linearLayout.findViewById(R.id.device_type).setContentDescription(getResources().getString(R.string.touch));
                                break;
                            default:
                                Log.i("SELECT_DEVICE", "Unknown device type in device tile configuration");
                                break;
                        }
                        ((ImageView) linearLayout.findViewById(R.id.device_image)).setImageResource(getItem(position).imageResId);
                    } else {
                        deviceTileView = (LinearLayout) convertView;
                    }
                } else {
                    if (convertView == null) {
                        // A new ImageView fills its grid cell, shows its picture centred without
                        // scaling, and gets a spoken description chosen by device type; a recycled
                        // view keeps the settings it was first given.
                        imageView = new ImageView(getContext());
                        deviceTileView = imageView;
                        deviceTileView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.MATCH_PARENT));
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                        imageView.setBackgroundResource(R.drawable.image_tile);

                        switch (deviceTile.deviceType) {
                            case TOUCH:
                                deviceTileView.setContentDescription(getResources().getString(R.string.select_touch_cont_desc));
                                break;
                            case FUSION:
                                deviceTileView.setContentDescription(getResources().getString(R.string.select_fusion_cont_desc));
                                break;
                            case BAND:
                                deviceTileView.setContentDescription(getResources().getString(R.string.select_band_cont_desc));
                                break;
                            case WALGREENS:
                                deviceTileView.setContentDescription(getResources().getString(R.string.select_activity_tracker_cont_desc));
                                break;
                            case PLAY:
                                deviceTileView.setContentDescription(getResources().getString(R.string.select_play_cont_desc));
                                break;
                            default:
                                Log.i("SELECT_DEVICE", "Unknown device type in device tile configuration");
                                break;
                        }
                    } else {
                        imageView = (ImageView) convertView;
                        deviceTileView = imageView;
                    }
                    // The picture is set on every call, new or recycled, so a reused cell always
                    // shows the current tile's image.
                    imageView.setImageResource(getItem(position).imageResId);
                }
            }
            return deviceTileView;
        }
    }

    /**
     * Plain holder for one grid entry: its picture, its tap action, and the device and type values
     * reported when it is selected.
     */
    private class DeviceTile {
        private int imageResId;
        private DeviceTileClickListener clickListener;
        private PeripheralUtil.Device device;
        private PairingFragment.DeviceType deviceType;
    }

    @Override
    public PairingView getBackView() {
        // No back screen is offered from device selection.
        return null;
    }

    @Override
    public PairingView getNextView() {
        return mNextView;
    }

    private void initDeviceTiles() {
        // Tiles appear in the order they are added: the Touch tile at position 0 and the Band tile
        // at position 1.
        deviceTiles = new ArrayList<DeviceTile>();

        //Touch tile
        DeviceTile touchTile = new DeviceTile();
        touchTile.clickListener = new DeviceTileClickListener() {
            @Override
            public void onClick() {
                // The next screen is stored before notifyNextClicked, so getNextView already
                // returns it once the step is signalled.
                mNextView = new TouchIntroView(getContext(), getListener());
                notifyNextClicked(true);
            }
        };
        touchTile.device = PeripheralUtil.Device.TOUCH;
        touchTile.deviceType = PairingFragment.DeviceType.TOUCH;
        touchTile.imageResId = R.drawable.logo_touch_grid;
        deviceTiles.add(touchTile);

        //Band tile
        DeviceTile bandTile = new DeviceTile();
        bandTile.clickListener = new DeviceTileClickListener() {
            @Override
            public void onClick() {
                    // Same order as the Touch tile: store the Band intro screen first, then signal
                    // the step.
                    mNextView = new BandIntroView(getContext(), getListener());
                    notifyNextClicked(true);
            }
        };
        bandTile.device = PeripheralUtil.Device.BAND;
        bandTile.deviceType = PairingFragment.DeviceType.BAND;
        bandTile.imageResId = R.drawable.logo_band_grid;
        deviceTiles.add(bandTile);
    }

}
