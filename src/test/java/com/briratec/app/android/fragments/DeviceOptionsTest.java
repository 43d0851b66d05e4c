/*
 * Exercises the menu's device screen for an account with a band registered on the server. The
 * first test links the band, checks the options, and removes the device twice. On the first try
 * the server has already deregistered the band and refuses. On the second the band is registered
 * again and the removal goes through. The second test turns on debug mode with ten taps on the
 * version entry. It then opens the test screen and, after a device info report, the device debug
 * screen.
 */
package com.briratec.app.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.DeviceTest;
import com.briratec.app.android.R;
import com.briratec.host.Band;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The menu's device row once a band is registered: the device options and, in debug mode, the test and debug screens. */
public class DeviceOptionsTest extends DeviceTest {
	@Test
	public void deviceOptionsOfARegisteredBand() throws Exception {
		String email = bandAccount("Bea");
		signIn(email);
		// Opening the menu only after a GATT connection exists means the options reflect a found
		// band.
		await("the band to be found", () -> !org.robolectric.Shadows.shadowOf(host.band.device).getBluetoothGatts().isEmpty());
		menu(R.string.pair_device);
		await("the device options", () -> shows(R.id.remove_device_row) && says(Band.NAME));
		// The device info row stays hidden here; the debug test sees it only after debug mode and
		// a device info report.
		assertFalse(shows(R.id.device_info_row));

		click(R.id.update_row);
		await("the update answer", () -> says(host.app.getString(R.string.no_update_available)));
		clickInDialog(R.id.positive_button);
		click(R.id.alarms_row);
		await("the alarms list", () -> says(host.app.getString(R.string.alarm_add)));
		host.back();

		// Removed meanwhile on the other phone: the server refuses, the options stay.
		signed(email, "post_deregistration", "");
		click(R.id.remove_device_row);
		clickInDialog(R.id.positive_button);
		await("the refusal", () -> says(host.app.getString(R.string.remove_device_error)));
		clickInDialog(R.id.negative_button);

		// Registering again on the server lets the next removal succeed and return to the device
		// grid.
		signed(email, "post_registration", "{\"pebbleId\":\"" + Band.NAME + "\",\"authVersion\":\"1\",\"encryptedToken\":\"a:b\"}");
		click(R.id.remove_device_row);
		clickInDialog(R.id.positive_button);
		await("the device grid", () -> shows(R.id.select_device_grid));
		// After removal the user state no longer carries a pebbleId.
		assertFalse(signed(email, "get_user_state", "").getJSONObject("userState").getJSONObject("user").has("pebbleId"));
	}

	@Test
	public void debugModeShowsTheTestScreenAndTheDeviceDebugInfo() throws Exception {
		// nanoTime makes the address, and so the account, new on each run.
		String email = "dev" + System.nanoTime() + "+sandbox@mail.example";
		post("post_auth_user", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\",\"firstName\":\"Dev\","
				+ "\"lastName\":\"Test\",\"accountCreationMethod\":\"EMAIL\",\"gender\":2,\"height\":180,\"weight\":80,\"units\":0}}");
		signed(email, "post_registration", "{\"pebbleId\":\"" + Band.NAME + "\",\"authVersion\":\"1\",\"encryptedToken\":\"a:b\"}");
		signIn(email);
		menu(R.string.SLIDEOUT_APP_SETTINGS);
		// Ten taps on the version entry turn on the debug mode that adds the test menu entry.
		for (int i = 0; i < 10; i++) clickText(host.app.getString(R.string.APP_SETTINGS_VERSION));

		menu(R.string.test);
		await("the test screen", () -> shows(R.id.step100));
		click(R.id.step100);
		await("the steps", () -> says("100"));
		click(R.id.format_device);
		// With no band connected, formatting only shows a toast containing "not connected".
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("not connected"));

		// The reported info (built by deviceInfo) is what the row then shows as version 1.222.
		nativeReports("didRetrieveDeviceInfo", deviceInfo(80));
		menu(R.string.pair_device);
		await("the device info row", () -> shows(R.id.device_info_row) && says("1.222"));
		click(R.id.device_info_row);
		await("the debug info", () -> shows(R.id.debug_count));
		assertEquals("0xBEEF", ((android.widget.TextView) view(R.id.crc)).getText().toString());
		assertEquals("4", ((android.widget.TextView) view(R.id.debug_count)).getText().toString());
		assertTrue(((BriratecMainActivity) host.top()).getSupportFragmentManager().findFragmentByTag("fragment_DEVICE_DEBUG_INFO") != null);
	}
}
