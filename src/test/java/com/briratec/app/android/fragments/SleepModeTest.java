/*
 * Tests the header over the home screen for a user with a band, reading its text through header.
 * It covers three cases. A tap on the header reconnects once Bluetooth is on. A linked band's
 * totals are synced, and its low battery triggers a warning before the sleep switch and timer come
 * up. Minutes stored after a failed post are sent with the next post and then dropped from the
 * stored preferences.
 */
package com.briratec.app.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.view.View;

import com.briratec.app.android.DeviceTest;
import com.briratec.app.android.R;
import com.briratec.host.ShadowPeripheralManagerWrapper;
import com.briratec.sdk.BriratecActivityData;
import com.briratec.sdk.BriratecActivityMinutes;
import com.briratec.sdk.BriratecActivityTotal;
import com.briratec.sdk.BriratecDateTime;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

/** The header over the home screen of a user with a band: reconnecting by a tap, the sleep switch, and a linked band's sync. */
public class SleepModeTest extends DeviceTest {
	private String header() {
		return ((android.widget.TextView) view(R.id.header_text)).getText().toString();
	}

	@Test
	public void aTapOnTheHeaderReconnectsToTheRegisteredBand() throws Exception {
		String email = bandAccount("Sam");
		// Bluetooth off keeps the app from connecting at sign-in, so the header asks for a tap and
		// no GATT connection exists.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		signIn(email);
		await("the tap prompt", () -> shows(R.id.header_text) && header().equals(host.app.getString(R.string.tap_bar_to_connect)));
		assertTrue(shadowOf(host.band.device).getBluetoothGatts().isEmpty());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		((View) view(R.id.header_text).getParent()).performClick();
		// Read right after the click, before host.run lets the connection proceed.
		assertEquals(host.app.getString(R.string.double_tap_device_to_connect), header());
		host.run();
		await("the band to be linked", () -> !shadowOf(host.band.device).getBluetoothGatts().isEmpty()
				&& header().equals(host.app.getString(R.string.manual_connecting_msg)));
	}

	@Test
	public void aLinkedBandSyncsItsTotalsAndTracksSleep() throws Exception {
		String email = bandAccount("Sue");
		signIn(email);
		await("the band to be linked", () -> !shadowOf(host.band.device).getBluetoothGatts().isEmpty());
		bandRegistered();
		await("the connected header", () -> header().equals(host.app.getString(R.string.manual_connected_msg)));

		Calendar today = Calendar.getInstance();
		// Calendar months start at zero while BriratecDateTime takes 1 to 12, hence the + 1.
		nativeReports("didRetrievePastActivityTotals", (Object) new BriratecActivityTotal[] {new BriratecActivityTotal(
				new BriratecDateTime(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 0, 0),
				new BriratecActivityData(1200, 10, 300, 900, 0.7, 55))});
		await("the totals on the server", () -> {
			try {
				// signed throws a checked exception, which the lambda wraps in an unchecked one so
				// await can poll it.
				return signed(email, "get_user_state", "").getJSONObject("userState").getJSONObject("user").getInt("steps") == 1510;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		// A low battery in the band's info warns on the screen.
		ShadowPeripheralManagerWrapper.battery = 5;
		nativeReports("didRetrieveDeviceInfo", deviceInfo(5));
		await("the battery warning", () -> says(host.app.getString(R.string.battery_warning)));
		clickInDialog(R.id.negative_button);

		// The connected message gives way to the sleep switch after 2.5 s.
		host.advance(Duration.ofMillis(2500));
		assertEquals(host.app.getString(R.string.sleep_mode), header());
		click(R.id.sleep_switch);
		// The band's state-change report follows the switch tap; the sleep timer appears only
		// after it.
		nativeReports("sleepTrackingStateChanged", 3);
		// The timer counts the sleep on the wall clock and shows it each second.
		wallClock(1000);
		host.advance(Duration.ofSeconds(1));
		// The pattern accepts "0h 0m " plus 1 to 99 seconds, so any non-zero count under 100
		// passes.
		assertTrue(shows(R.id.sleep_timer) && ((android.widget.TextView) view(R.id.sleep_timer)).getText().toString().matches("0h 0m [1-9]\\d?s"));
		click(R.id.sleep_switch);
		// Switching sleep off again hides the timer.
		assertFalse(shows(R.id.sleep_timer));
	}

	@Test
	public void minutesStoredAfterAFailedPostAreDroppedOnceTheNextPostSucceeds() throws Exception {
		signIn(bandAccount("Sid"));
		await("the band to be linked", () -> !shadowOf(host.band.device).getBluetoothGatts().isEmpty());
		bandRegistered();
		// a minute an earlier sync could not post, stored as MinutesSubmitter stores it
		SharedPreferences prefs = host.app.getSharedPreferences("user", 0);
		// The stored minute is stamped one hour back (3600000 ms before now) and written with
		// commit, so it is on disk before the sync.
		prefs.edit().putString("peripheral_activity_minutes", "{\"minuteActivityData\":[{\"calories\":2.5,\"dataVersion\":\"v1\",\"distance\":0.05,"
				+ "\"activitySeconds\":60,\"runCount\":0,\"walkCount\":90,\"stairCount\":0,\"timeCounter\":" + (System.currentTimeMillis() - 3600000)
				+ ",\"pebble\":true}]}").commit();
		// An empty minutes report still triggers a post; that post carries the stored minute, and
		// its success removes the key.
		nativeReports("didRetrievePastActivityMinutes", (Object) new BriratecActivityMinutes[0]);
		await("the stored minutes sent and dropped", () -> !prefs.contains("peripheral_activity_minutes"));
	}
}
