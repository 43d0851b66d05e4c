package com.briratec.app.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.HostTest;
import com.briratec.app.util.AuthorizationHeaderUtil;
import com.briratec.host.Band;
import com.briratec.host.Host;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The band's jobs: the menu's device row, accounts whose band was paired on another phone, more bands close by, and
 *  what the band's native library reports once a band is linked (the stand-ins never link one: blank GATT ids). */
public abstract class DeviceTest extends HostTest {
	/** A new account with the stand-in band registered to it, as its other phone did. */
	protected static String bandAccount(String firstName) throws Exception {
		String email = account(firstName);
		signed(email, "post_registration", "{\"pebbleId\":\"" + Band.NAME + "\",\"authVersion\":\"1\",\"encryptedToken\":\"a:b\"}");
		return email;
	}

	/** The server's answer to a request the account's other phone signs with a session of its own. */
	protected static JSONObject signed(String email, String path, String body) throws Exception {
		JSONObject s = new JSONObject(deviceSend("post_login_auth", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}}", null));
		String answer = deviceSend(path, body, AuthorizationHeaderUtil.getUserAuthorizationHeader(s.getString("briratecUserId"),
				s.getLong("expires"), s.getString("userAccessToken"), body));
		return new JSONObject(answer.startsWith("{") ? answer : "{}");
	}

	private static String deviceSend(String path, String body, String authorization) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.serve().url() + path).openConnection();
		if (authorization != null) c.setRequestProperty("Authorization", authorization);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	/** Opens the menu and picks the row with the given text. */
	protected void menu(int text) {
		click(R.id.nav_button);
		ListView menu = ((android.support.v4.app.ListFragment) ((BriratecMainActivity) host.top()).getSupportFragmentManager()
				.findFragmentByTag("Briratec_Navigation_Fragment")).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (((TextView) row.findViewById(R.id.row_title)).getText().toString().equals(host.app.getString(text))) {
				menu.performItemClick(row, i, i);
				host.run();
				return;
			}
		}
		throw new AssertionError("no menu row " + host.app.getString(text));
	}

	/** Clicks the view of that id in the dialog shown last that has one. */
	protected void clickInDialog(int id) {
		Dialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(id) != null && d.findViewById(id).isShown()) last = d;
		}
		assertTrue("no dialog with " + id + " shown:\n" + texts(), last != null);
		last.findViewById(id).performClick();
		host.run();
	}

	/** Clicks the shown text, or the clickable row it sits in. */
	protected void clickText(String text) {
		View v = findText(host.top().getWindow().getDecorView(), text);
		assertTrue("no text " + text + " shown:\n" + texts(), v != null);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		host.run();
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	protected boolean says(String text) {
		return texts().contains(text);
	}

	/** Another band of that name close by. */
	protected static BluetoothDevice band(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** The bands answer each scan going on, the first closest; the app hands the list on at most once a second, so they answer twice. */
	protected void advertise(BluetoothDevice... bands) {
		for (int round = 0; round < 2; round++) {
			for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
				for (int i = 0; i < bands.length; i++) scan.onLeScan(bands[i], -50 - 10 * i, new byte[0]);
			}
			wallClock(1100);
		}
	}

	/** Lets the wall clock the app reads go on by that time: under the host it is the real clock, not the simulated one. */
	protected void wallClock(long millis) {
		long due = System.currentTimeMillis() + millis;
		host.waitFor(() -> System.currentTimeMillis() > due);
	}

	/** The native library's part of registering the band that is connecting: up to the token it sends to the server. */
	protected void bandAsksToRegister(String name) throws Exception {
		nativeReports("updateStatus", 5);
		nativeReports("sendRegistrationInfo", name + ":1:AAAA:BBBB");
		await("the server's token", () -> says(host.app.getString(R.string.PLAY_REGISTERING_DEVICE)));
	}
}
