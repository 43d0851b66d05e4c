/*
 * Robolectric tests of the App Settings screen. Each test signs in and opens the screen from the
 * menu, then checks the version row's text. They also check that the rate row hands the store page
 * to another app, or starts nothing when no app can take it. The last test checks that ten taps on
 * the version of a sandbox account switch on debug mode and add a debug row to the menu.
 */
package com.briratec.app.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.briratec.app.android.BriratecApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppSettingsTest extends SettingsHostTest {
	@Test
	public void versionAndTheRateRowThatOpensTheStorePage() throws Exception {
		signIn(account("Ann"));
		menu("App Settings");
		assertEquals("1.0.215p", detail("Version"));
		// An ordinary account's version row has no click listener at all, so tapping it does
		// nothing.
		assertFalse("debug taps only for sandbox accounts", row("Version").hasOnClickListeners());
		clickText("Rate Briratec");
		// host.elsewhere holds the intents the app started for other apps; the first one here is
		// the store page.
		Intent store = host.elsewhere.get(0);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.briratec.app.android", store.getDataString());
	}

	@Test
	public void onAPhoneWithoutAStoreAppTheRateRowLeavesTheUserOnTheSettings() throws Exception {
		shadowOf(host.app).checkActivities(true); // only what an installed app handles can be opened
		signIn(account("Ann"));
		menu("App Settings");
		clickText("Rate Briratec");
		// Nothing was started, and the version detail is still readable, so the settings screen
		// stayed in front.
		assertTrue(host.elsewhere.isEmpty());
		assertEquals("1.0.215p", detail("Version"));
	}

	@Test
	public void tenTapsOnTheVersionPutASandboxAccountInDebugMode() throws Exception {
		// nanoTime gives a new address on every run, and the +sandbox part makes this a sandbox
		// account for the version taps.
		String email = "ann" + System.nanoTime() + "+sandbox@mail.example";
		post("post_auth_user", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD
				+ "\",\"firstName\":\"Ann\",\"lastName\":\"Sandbox\",\"accountCreationMethod\":\"EMAIL\",\"gender\":2,\"height\":180,\"weight\":80,\"units\":0}}");
		signIn(email);
		menu("App Settings");
		// Nine taps leave one to go: the toast counts down to 1 and DEBUG_MODE is still off until
		// the tenth tap.
		for (int i = 1; i <= 9; i++) clickText("Version");
		assertEquals("1 clicks until debug mode enabled", ShadowToast.getTextOfLatestToast());
		assertFalse(BriratecApplication.DEBUG_MODE);
		clickText("Version");
		// The debug row is looked for in the navigation menu that the nav button opens.
		click(com.briratec.app.android.R.id.nav_button);
		assertTrue("the debug row in the menu:\n" + texts(), texts().contains("\nTest\n"));
	}
}
