/*
 * Robolectric tests of the My Account screen against the server. They cover profile edits shown in
 * metric and US units and sent only once the screen is left. They also cover the password dialog's
 * local and server refusals, Enter in the confirmation field, an unchanged weight under a German
 * locale, and sign-out. Each test makes a new account, and the server's copy is read by logging in
 * again and searching the response body.
 */
package com.briratec.app.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briratec.app.android.R;
import com.briratec.app.android.RegistrationSignInActivity;

import org.junit.Test;

import java.util.Locale;

public class UserSettingsTest extends SettingsHostTest {
	@Test
	public void profileEditsShowInTheUnitsChosenAndAreSentWhenTheScreenCloses() throws Exception {
		String email = account("Ann");
		signIn(email);
		menu("My Account");
		clickText("Name");
		enter("Anna", "Smith");
		clickText("Gender");
		clickText("Female");
		clickText("OK");
		clickText("Weight");
		enter("65");
		clickText("Stride length");
		enter("72");
		assertEquals("Anna Smith Female 180 cm 65 kg 72 cm Metric", details());
		// The server still has the old first name, Ann: edits stay in the app until the screen
		// closes.
		assertTrue("sent before the screen closed", login(email, PASSWORD).body().contains("\"firstName\":\"Ann\","));

		clickText("Units");
		clickText("US");
		clickText("OK");
		// Switching to US converts what is shown: 180 cm reads 5 ft 11 in, 65 kg reads 143.3 lbs
		// and 72 cm reads 2 ft 4 in, with nothing entered again.
		assertEquals("Anna Smith Female 5 ft 11 in 143.3 lbs 2 ft 4 in US", details());
		clickText("Height");
		enter("5", "7");
		assertEquals("5 ft 7 in", detail("Height"));

		menu("Home");
		// Going Home sends the profile; the test polls because the server is only updated some
		// time later.
		await("the profile on the server", () -> login(email, PASSWORD).body().contains("\"firstName\":\"Anna\",\"lastName\":\"Smith\""));
		String profile = login(email, PASSWORD).body();
		// The height is sent in centimetres although US units are chosen: 5 ft 7 in is 67 in,
		// times 2.54 gives 170.18. Gender 1 follows the Female choice and units 1 the US choice.
		for (String sent : new String[] {"\"gender\":1", "\"height\":170.18", "\"weight\":65", "\"strideLength\":72", "\"units\":1"})
			assertTrue(sent + " in " + profile, profile.contains(sent));
	}

	@Test
	public void passwordChangeTellsAMismatchAShortPasswordAndAWrongOldOne() throws Exception {
		String email = account("Ann");
		signIn(email);
		menu("My Account");
		clickText("Password");
		// The fields are old, new and confirmation; the mismatch and the length errors show at
		// once, without waiting for the server.
		enter(PASSWORD, "newpass1", "newpass2");
		assertTrue(texts().contains("The new passwords do not match."));
		clickText("Close");
		enter(PASSWORD, "short", "short");
		assertTrue(texts().contains("Your new password must be at least 6 characters long."));
		clickText("Close");
		enter("wrongold", "newpass1", "newpass1");
		await("the server's refusal", () -> texts().contains("Your password could not be changed."));
		clickText("Close");
		// A 200 for the old password shows that the refused change left the account as it was.
		assertEquals("still the old password", 200, login(email, PASSWORD).code());

		enter(PASSWORD, "newpass1", "newpass1");
		await("the server's answer", () -> texts().contains("Your new password has been saved."));
		// Once the change is saved, the old password no longer logs in.
		assertNotEquals(200, login(email, PASSWORD).code());
		assertEquals(200, login(email, "newpass1").code());
	}

	@Test
	public void aPasswordConfirmedWithTheEnterKeyIsSaved() throws Exception {
		String email = account("Ann");
		signIn(email);
		menu("My Account");
		clickText("Password");
		// The fields are filled straight in the dialog's input_fields group, by position, so that
		// key events can reach the confirmation field.
		ViewGroup fields = dialog().findViewById(R.id.input_fields);
		((EditText) fields.getChildAt(0)).setText(PASSWORD);
		((EditText) fields.getChildAt(1)).setText("newpass1");
		EditText confirmation = (EditText) fields.getChildAt(2);
		confirmation.setText("newpass1");
		// The user ends the confirmation with the keyboard's Enter key, then taps OK.
		confirmation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		confirmation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// OK is tapped after the Enter key, and the save must still go through.
		clickInDialog(R.id.positive_button);
		await("the server's answer", () -> texts().contains("Your new password has been saved."));
		assertEquals(200, login(email, "newpass1").code());
	}

	@Test
	public void aWeightConfirmedUnchangedStaysTheSameInGerman() throws Exception {
		// German writes decimals with a comma; the old default is restored in finally so that
		// later tests keep their locale.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			signIn(account("Ann"));
			menu("My Account");
			String weight = detail("Weight");
			clickText("Weight");
			// Confirming the prefilled weight as it is must leave the shown text exactly the same.
			clickInDialog(R.id.positive_button);
			assertEquals(weight, detail("Weight"));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void signOutForgetsTheAccountAndShowsTheSignInOptions() throws Exception {
		signIn(account("Ann"));
		menu("My Account");
		clickText("Sign out");
		assertTrue(texts().contains("Are you sure you want to sign out?"));
		clickText("OK");
		await("the sign-in options", () -> host.top() instanceof RegistrationSignInActivity && shows(R.id.buttonLoginEmail));
		// The stored user entry is gone from the user shared preferences.
		assertFalse(host.app.getSharedPreferences("user", 0).contains("user"));
	}

	/** The detail texts of the profile rows, from name to units. */
	private String details() {
		// Joins the six detail texts with single spaces; substring(1) drops the space before the
		// first one.
		StringBuilder out = new StringBuilder();
		for (String row : new String[] {"Name", "Gender", "Height", "Weight", "Stride length", "Units"}) out.append(' ').append(detail(row));
		return out.substring(1);
	}
}
