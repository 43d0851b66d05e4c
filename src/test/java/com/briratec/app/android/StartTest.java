/*
 * Robolectric tests of the app's start: the sign-in options, e-mail sign-in and sign-up, the
 * sign-up form's checks, and Facebook sign-in. Each test drives the screens through StartHelper
 * and HostTest helpers, then checks the activity or fragment shown. authReply signs in to the
 * server as another phone would, so the stored account's fields can be checked. Facebook tests put
 * an identity JSON in a system property before pressing the Facebook button and clear it in
 * finally, so other tests run without it.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class StartTest extends StartHelper {
	private static final String FACEBOOK = "briratec.facebook_identity";

	/** The server's answer to a sign-in with this user JSON, as another phone would get it: code and body. */
	private static String authReply(String user) {
		Reply reply = send("post_auth_user", "{\"user\":" + user + "}");
		return reply.code() + " " + reply.body();
	}

	@Test
	public void firstLaunchShowsTheSignInOptions() {
		host.launch();
		await("the sign-in options", () -> shows(R.id.buttonLoginEmail) && shows(R.id.buttonLoginSignup) && shows(R.id.buttonLoginFacebook));
		assertTrue(host.top() instanceof RegistrationSignInActivity);
	}

	@Test
	public void signInWithEmailReachesTheHomeScreen() throws Exception {
		String email = account("Ann");
		BriratecMainActivity main = signIn(email);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragment_TILES") != null);
	}

	@Test
	public void launchWithAStoredAccountGoesStraightHome() throws Exception {
		signIn(account("Eve"));
		comeBack();
		assertTrue(host.top() instanceof BriratecMainActivity);
		await("the home tiles", () -> "fragment_TILES".equals(screen()));
	}

	@Test
	public void wrongPasswordShowsTheAppsMessage() throws Exception {
		String email = account("Dan");
		host.launch();
		await("the sign-in options", () -> shows(R.id.buttonLoginEmail));
		click(R.id.buttonLoginEmail);
		type(R.id.email_field, email);
		type(R.id.password_field, "not" + PASSWORD);
		click(R.id.signin_button);
		await("the wrong-password message", () -> says(R.string.LOGIN_ERROR_WRONG_NAME_PASSWORD));
		assertTrue(host.top() instanceof RegistrationSignInActivity);
	}

	@Test
	public void signUpMakesTheAccountAndShowsPairing() throws Exception {
		String email = signUp("Bea");
		String reply = authReply("{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}");
		// The birthday is 1990-05-20 because DatePicker months start at 0, and the height is 5 ft
		// 9 in, which is 69 in × 2.54 = 175.26 cm.
		assertTrue(reply, reply.startsWith("200 ") && reply.contains("\"firstName\":\"Bea\"") && reply.contains("\"birthday\":\"1990-05-20\"")
				&& reply.contains("\"height\":175.26") && reply.contains("\"units\":1"));
	}

	@Test
	public void signUpFormChecksShowTheAppsMessages() {
		host.launch();
		await("the sign-in options", () -> shows(R.id.buttonLoginSignup));
		click(R.id.buttonLoginSignup);
		assertTrue(texts().contains("Terms of Use"));
		click(R.id.submit_button);
		// An empty submit shows the four missing or invalid field messages together.
		assertTrue(texts(), says(R.string.LOGIN_ERROR_FIRSTNAME_MISSED) && says(R.string.LOGIN_ERROR_LASTNAME_MISSED)
				&& says(R.string.LOGIN_ERROR_EMAIL_INVALID) && says(R.string.LOGIN_ERROR_PASSWORD_INVALID));
		clickInDialog(R.id.negative_button);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// An email without @, a 5-character password and an age of 12 must be refused, while the
		// first name given no longer gives its error.
		fillSignUp("Cy", "cy.mail.example", "12345", year - 12);
		assertTrue(texts(), says(R.string.LOGIN_ERROR_EMAIL_INVALID) && says(R.string.LOGIN_ERROR_PASSWORD_INVALID)
				&& says(R.string.LOGIN_ERROR_BELOW_13_AGES) && !says(R.string.LOGIN_ERROR_FIRSTNAME_MISSED));
		clickInDialog(R.id.negative_button);
		// With a valid email, a 6-character password and an age of 14, no invalid-data message
		// appears and the email is shown.
		fillSignUp("Cy", "cy@mail.example", "123456", year - 14);
		assertFalse(texts(), says(R.string.LOGIN_ERROR_INVALID_DATA));
		assertTrue(texts(), texts().contains("cy@mail.example"));
	}

	@Test
	public void facebookSignInAsksForWhatTheProfileLacks() throws Exception {
		// nanoTime makes the Facebook id and email new on each run, so the server sees a new
		// account.
		String id = String.valueOf(System.nanoTime());
		System.setProperty(FACEBOOK, "{\"id\":\"" + id + "\",\"email\":\"fay" + id + "@mail.example\",\"first_name\":\"Fay\","
				+ "\"last_name\":\"Test\",\"birthday\":\"05/20/1990\",\"gender\":\"female\"}");
		try {
			host.launch();
			await("the sign-in options", () -> shows(R.id.buttonLoginFacebook));
			click(R.id.buttonLoginFacebook);
			await("the profile form", () -> shows(R.id.stride_display));
			click(R.id.buttonMetric);
			click(R.id.submit_button);
			await("the pairing screen", () -> "fragment_PAIRING".equals(screen()));
			String reply = authReply("{\"username\":\"fay" + id + "@mail.example\",\"password\":\"\",\"facebook\":{\"facebookId\":\"" + id + "\"}}");
			// No height is entered, and the server holds 152.4 cm, which is 60 in × 2.54; after
			// Metric is clicked, units is 0.
			assertTrue(reply, reply.startsWith("200 ") && reply.contains("\"firstName\":\"Fay\"") && reply.contains("\"height\":152.4")
					&& reply.contains("\"units\":0"));
		} finally {
			System.clearProperty(FACEBOOK);
		}
	}

	@Test
	public void facebookIdentityWithoutEmailOrBirthdayShowsTheAppsMessage() {
		host.launch();
		await("the sign-in options", () -> shows(R.id.buttonLoginFacebook));
		try {
			// An identity without email must stop at email_error_warning; the second identity has
			// an email but no birthday and must stop at missing_birthday_permission.
			System.setProperty(FACEBOOK, "{\"id\":\"1\",\"first_name\":\"Gil\",\"last_name\":\"Test\",\"birthday\":\"05/20/1990\",\"gender\":\"male\"}");
			click(R.id.buttonLoginFacebook);
			await("the e-mail message", () -> says(R.string.email_error_warning));
			clickInDialog(R.id.negative_button);
			System.setProperty(FACEBOOK, "{\"id\":\"1\",\"email\":\"gil@mail.example\",\"first_name\":\"Gil\",\"last_name\":\"Test\",\"gender\":\"male\"}");
			click(R.id.buttonLoginFacebook);
			await("the birthday message", () -> says(R.string.missing_birthday_permission));
		} finally {
			System.clearProperty(FACEBOOK);
		}
		// Neither refused identity leaves the sign-in activity.
		assertTrue(host.top() instanceof RegistrationSignInActivity);
	}
}
