// Host-side stand-in for the wristband on the Bluetooth side: it advertises one band whose 20-character name fits
// PeripheralUtil and accepts the connection. The band's identifiers in BriratecGattAttributes are blank, so its
// services can't match them and a connection ends in the app's own failure path.
package com.briratec.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class Band {
	public static final String NAME = "H1234567890123456789";
	public static final String ADDRESS = "0C:1A:10:00:00:01";

	public final BluetoothDevice device;
	private final BluetoothAdapter adapter;
	private final Set<BluetoothAdapter.LeScanCallback> heard = new HashSet<>();
	private final Set<BluetoothGatt> accepted = new HashSet<>();

	Band(BluetoothAdapter adapter) {
		this.adapter = adapter;
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
	}

	/** Answers each scan that started since the last call, and accepts each new connection; true when it did either. */
	boolean advertise() {
		boolean any = false;
		Set<BluetoothAdapter.LeScanCallback> scanning = shadowOf(adapter).getLeScanCallbacks();
		heard.retainAll(scanning);
		for (BluetoothAdapter.LeScanCallback callback : scanning) {
			if (heard.add(callback)) {
				callback.onLeScan(device, -60, scanRecord());
				any = true;
			}
		}
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			if (accepted.add(gatt)) {
				shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
				any = true;
			}
		}
		return any;
	}

	/** Flags and the complete local name, as the band advertises them. */
	private static byte[] scanRecord() {
		byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[3 + 2 + name.length];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (name.length + 1);
		record[4] = 0x09;
		System.arraycopy(name, 0, record, 5, name.length);
		return record;
	}
}
