/*
 * Robolectric tests of the main screen's navigation, run through StartHelper and HostTest helpers
 * on a signed-in or newly signed-up account. They open each menu row and check which fragment tag
 * is on screen, then check back navigation, the feedback email chooser and the tutorial that
 * follows the first pairing.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.pairing.PairingFragment;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The side menu, back navigation, the feedback row and the tutorial. */
public class NavigationTest extends StartHelper {

	@Test
	public void eachMenuRowOpensItsScreen() throws Exception {
		signIn(account("Jo"));
		Map<String, String> screens = new HashMap<>();
		// rows and tags are parallel arrays; each label maps to "fragment_" plus the tag at the
		// same index.
		int[] rows = {R.string.pair_device, R.string.SLIDEOUT_FIND_FRIENDS, R.string.SLIDEOUT_APP_GALLERY, R.string.SLIDEOUT_APP_GOAL_SETTINGS,
				R.string.SLIDEOUT_APP_SETTINGS, R.string.SLIDEOUT_USER_SETTINGS, R.string.tips_and_tricks, R.string.HOMESCREEN_TITLE};
		String[] tags = {"PAIRING", "ADD_FRIENDS", "APP_GALLERY", "GOAL_SETTINGS", "APP_SETTINGS", "USER_SETTINGS", "TIPS", "TILES"};
		for (int i = 0; i < rows.length; i++) screens.put(text(rows[i]), "fragment_" + tags[i]);
		// Feedback is removed because it opens another app, not a screen; every other row must be
		// in the map or the test fails on it.
		List<String> labels = menuRows();
		labels.remove(text(R.string.SLIDEOUT_FEEDBACK));
		labels.add(labels.remove(0)); // home is open already: its row goes last, to come back to it
		for (String label : labels) {
			assertTrue("an unknown row " + label, screens.containsKey(label));
			// Some screens hide the nav button, so back is pressed first to reach a screen with
			// the menu.
			if (!shows(R.id.nav_button)) host.back();
			menu(label);
			await(label, () -> screens.get(label).equals(screen()));
			// The menu's list must be closed once the screen has opened.
			assertFalse(label, shows(android.R.id.list));
		}
	}

	@Test
	public void backGoesHomeAndThenLeaves() throws Exception {
		signIn(account("Kim"));
		menu(text(R.string.SLIDEOUT_APP_GOAL_SETTINGS));
		menu(text(R.string.tips_and_tricks));
		await("the tips", () -> "fragment_TIPS".equals(screen()));
		host.back();
		// Back from tips goes to home, not to goal settings opened before it, and a second back
		// leaves the main activity.
		await("the home tiles", () -> "fragment_TILES".equals(screen()));
		host.back();
		assertFalse(host.top() instanceof BriratecMainActivity);
	}

	@Test
	public void feedbackRowOffersAnEmail() throws Exception {
		String email = account("Lou");
		signIn(email);
		menu(text(R.string.SLIDEOUT_FEEDBACK));
		// The first intent sent outside the app is a chooser wrapping a SEND with the contact
		// address, the subject and the account's email in the body.
		Intent chooser = host.elsewhere.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(text(R.string.PAIRING_CONTACT_GENERAL), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(text(R.string.feedback_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Account: " + email));
	}

	@Test
	public void tutorialFollowsTheFirstPairing() {
		signUp("Max");
		// The band stand-in cannot complete a pairing (blank GATT ids): the pairing screen ends as it would.
		((PairingFragment) fragment()).onPairingFinished();
		host.run();
		await("the tutorial", () -> "fragment_TUTORIAL".equals(screen()));
		String[] headers = host.app.getResources().getStringArray(R.array.tutorial_headers);
		assertTrue(texts(), texts().contains(headers[0]));
		// The button that ends the tutorial is hidden on the first page.
		assertFalse(shows(R.id.lets_do_this));
		ViewPager pager = (ViewPager) ((ViewGroup) fragment().getView()).getChildAt(0);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		host.run();
		View letsDoThis = null;
		// The pager keeps more than one page as a child, so only the page whose button is shown is
		// the current last page.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i).findViewById(R.id.lets_do_this);
			if (v.isShown()) letsDoThis = v;
		}
		letsDoThis.performClick();
		host.run();
		await("the home tiles", () -> "fragment_TILES".equals(screen()));
	}
}
