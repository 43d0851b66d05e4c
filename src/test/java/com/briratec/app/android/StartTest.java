package com.briratec.app.android;

import static org.junit.Assert.assertTrue;

import com.briratec.app.HostTest;
import com.briratec.app.android.R;

import org.junit.Test;

public class StartTest extends HostTest {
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
}
