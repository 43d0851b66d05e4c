package com.briratec.app.android.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.briratec.app.android.DeviceTest;
import com.briratec.app.android.R;
import com.briratec.host.Band;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Pairing a band from the menu's pairing row, as a user without a band does. */
public class PairingTest extends DeviceTest {
	private static final int TOUCH = 0, BAND = 1;

	/** Signs in a new user and goes from the pairing row to the chosen device's sync step; returns the user's e-mail. */
	private String pickDevice(int tile) throws Exception {
		String email = account("Pat");
		signIn(email);
		menu(R.string.pair_device);
		await("the device grid", () -> shows(R.id.select_device_grid));
		GridView grid = (GridView) view(R.id.select_device_grid);
		grid.performItemClick(grid.getChildAt(tile), tile, 0);
		host.run();
		click(R.id.next);
		assertTrue(texts(), says("Charge your " + host.app.getString(tile == TOUCH ? R.string.touch : R.string.band)));
		click(R.id.next);
		clickInDialog(R.id.positive_button);
		return email;
	}

	/** From the sync step: types the code the Touch shows. */
	private void code(String code) {
		click(R.id.next);
		type(R.id.code, code);
		click(R.id.next);
	}

	@Test
	public void touchPairingEndsInTheFailureViewWhenTheConnectionDoesNotComplete() throws Exception {
		pickDevice(TOUCH);
		code(new com.briratec.sdk.Peripheral(Band.NAME, null, 0).getCode());
		assertTrue(texts(), says(host.app.getString(R.string.PLAY_CONNECTING_DEVICE)));
		// The band is found and accepts the link; its services never match the blank ids, so the app gives up after 70 s.
		await("the band to be linked", () -> !shadowOf(host.band.device).getBluetoothGatts().isEmpty());
		long end = System.currentTimeMillis() + 150_000;
		while (!shows(R.id.contact_us) && System.currentTimeMillis() < end) host.advance(Duration.ofSeconds(5));
		assertTrue(texts(), shows(R.id.contact_us) && says(host.app.getString(R.string.PAIRING_CONTACT_TOUCH)));
	}

	@Test
	public void codeChecksNotFoundAndARefusedBand() throws Exception {
		pickDevice(TOUCH);
		code("123");
		assertEquals(host.app.getString(R.string.enter_numbers_error), ((EditText) view(R.id.code)).getError().toString());

		type(R.id.code, "9999");
		click(R.id.next);
		// No band answers with that code: the scan for it ends after its 30 s.
		host.advance(Duration.ofSeconds(30));
		assertTrue(texts(), says("We could not find your Touch") && says("9999"));
		click(R.id.next);
		click(R.id.contact_us);
		Intent mail = host.elsewhere.get(host.elsewhere.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(host.app.getString(R.string.PAIRING_CONTACT_TOUCH), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Account: pat"));

		// Back from the mail chooser to the cradle; a band whose serial the server does not allow is found by its code and refused.
		host.back();
		click(R.id.back);
		BluetoothDevice refused = band("0C:1A:10:00:00:09", "SBW00000000012003400");
		click(R.id.next);
		clickInDialog(R.id.positive_button);
		code("1234");
		advertise(refused);
		await("the refusal", () -> says(host.app.getString(R.string.DEVICE_NOT_RECOGNIZED_TITLE)) && shows(R.id.contact_us));
	}

	@Test
	public void aBandIsChosenFromTheBandsFoundRegisteredAndItsFirmwareDownloaded() throws Exception {
		String email = pickDevice(BAND);
		click(R.id.next);
		BluetoothDevice near = band("0C:1A:10:00:00:02", "G0000000000012003400"), far = band("0C:1A:10:00:00:03", "G0000000000056007800");
		advertise(near, far);
		// The connecting step looks at the bands found 5 s after it opens.
		host.advance(Duration.ofSeconds(5));
		await("the list of bands", () -> says(host.app.getString(R.string.PAIRING_SELECT_TEXT)) && says("Band 1234") && says("Band 5678"));
		ListView list = null;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(android.R.id.list) != null) list = d.findViewById(android.R.id.list);
		}
		list.performItemClick(list.getChildAt(1), 1, 0);
		clickInDialog(R.id.positive_button);
		await("the chosen band to be linked", () -> !shadowOf(far).getBluetoothGatts().isEmpty());
		assertTrue(shadowOf(near).getBluetoothGatts().isEmpty());

		bandAsksToRegister(far.getName());
		bandRegistered();
		// The band's firmware 1.222 is older than the server's 1.223: the app fetches the file into its own files.
		File file = new File(host.app.getFilesDir(), host.app.getString(R.string.band_ota_file_type));
		await("the firmware file", file::exists);
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/firmware/1.223/band_ota.bin").toPath()), Files.readAllBytes(file.toPath()));
		assertEquals(far.getName(), signed(email, "get_user_state", "").getJSONObject("userState").getJSONObject("user").getString("pebbleId"));
	}

	@Test
	public void pairingCompletesWhenTheBandRegisters() throws Exception {
		String email = pickDevice(TOUCH);
		code(new com.briratec.sdk.Peripheral(Band.NAME, null, 0).getCode());
		bandAsksToRegister(Band.NAME);
		bandRegistered();
		await("the connected view", () -> says("Your Touch is connected"));
		click(R.id.next);
		click(R.id.done);
		await("the tutorial", () -> ((com.briratec.app.android.BriratecMainActivity) host.top()).getSupportFragmentManager()
				.findFragmentByTag("fragment_TUTORIAL") != null);
		assertEquals(Band.NAME, signed(email, "get_user_state", "").getJSONObject("userState").getJSONObject("user").getString("pebbleId"));
	}

	@Test
	public void theServerRefusesASecondBandForTheAccount() throws Exception {
		String email = pickDevice(TOUCH);
		signed(email, "post_registration", "{\"pebbleId\":\"G0000000000012003400\",\"authVersion\":\"1\",\"encryptedToken\":\"a:b\"}");
		code(new com.briratec.sdk.Peripheral(Band.NAME, null, 0).getCode());
		nativeReports("updateStatus", 5);
		nativeReports("sendRegistrationInfo", Band.NAME + ":1:AAAA:BBBB");
		await("the refusal", () -> says(host.app.getString(R.string.PAIRING_ERROR_POPUP_TITLE)) && says(host.app.getString(R.string.log_out_request)));
		assertTrue(texts(), shows(R.id.code));
		assertEquals("G0000000000012003400", signed(email, "get_user_state", "").getJSONObject("userState").getJSONObject("user").getString("pebbleId"));
	}
}
