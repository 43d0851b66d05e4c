/*
 * Backs a list of nearby peripherals for the pairing screens, keeping them in a SortedArrayList
 * and showing each one by its translated name. setDevice chooses which device type to accept. For
 * PLAY and BAND only, setPeripherals then replaces the list with the scan results whose names
 * fully match that type's pattern.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.datastructures.SortedArrayList;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.sdk.Peripheral;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class PeripheralAdapter extends BaseAdapter {
	private static final String TAG = "PeripheralAdapter";
	private final SortedArrayList<Peripheral> peripherals = new SortedArrayList<Peripheral>();
	
	/**
	 * Null until setDevice is called; while it is null, setPeripherals ignores every scan.
	 */
	private PeripheralUtil.Device device;

	public int getClosePeripheralsCount() {
		int count = 0;
		for (Peripheral p : peripherals) {
			// The comparison is strict: an RSSI of -99 counts, while -100 and below do not.
			if (p.getRSSI() > -100) {
				count++;
			}
		}

		return count;
	}

	@Override
	public int getCount() {
		return peripherals.size();
	}

	@Override
	public Peripheral getItem(int position) {
		return peripherals.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	private class Holder {
		TextView deviceName;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context c = parent.getContext();
		
		Holder holder;
		
		// New rows are inflated once and keep their TextView in a Holder tag; recycled rows reuse
		// it without another lookup.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.peripheral_item, parent, false);
			
			holder = new Holder();
			holder.deviceName = (TextView)convertView.findViewById(R.id.peripheral_name);
			convertView.setTag(holder);
		}
		else{
			holder = (Holder)convertView.getTag();
		}
		
		Peripheral item = peripherals.get(position);
		
		//Put device name in
		holder.deviceName.setText(PeripheralUtil.translateName(c, item));
		return convertView;
	}
	
	public void addPeripheral(Peripheral peripheral){
		peripherals.add(peripheral);
	}
	
	public void setPeripherals(ArrayList<Peripheral> trackers) {
		// With no device chosen, the current list and its display stay as they are.
		if (device == null){
			return;
		}
		switch (device){
			case PLAY :	
			case BAND :	peripherals.clear();
						for (Peripheral peripheral : trackers) {
							// Pattern.matches requires the whole name to match, and peripherals
							// without a name are skipped.
							if (peripheral.getName() != null && Pattern.matches(device.getPattern(), peripheral.getName())) {
								addPeripheral(peripheral);
							}
						}
						
						// Notified even when no tracker matched, so an emptied list is redrawn.
						notifyDataSetChanged();
						
						if (peripherals.size() > 0) {
							// Logs the first entry in the list's sorted order.
							Log.d(TAG, "closest peripheral:" + getItem(0).getName());
						}
						break;
			// Other device types leave the list unchanged and do not notify.
			default : break;//Do nothing
		}
	}
	
	public void setDevice(PeripheralUtil.Device device){
		this.device = device;
	}
	
	public PeripheralUtil.Device getDevice(){
		return device;
	}

	public static enum PeripheralAdapterState {
		TOO_MANY_DEVICES,
		NO_DEVICES,
		ONE_DEVICE
	}
}
