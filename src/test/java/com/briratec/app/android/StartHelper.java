package com.briratec.app.android;

import android.widget.DatePicker;

import com.briratec.app.HostTest;

/** What the start's tests share: the sign-up form, and leaving and opening the app. */
abstract class StartHelper extends HostTest {

	/** Fills in the sign-up form as a new user would (birthday through its picker) and presses submit. */
	protected void fillSignUp(String first, String email, String password, int birthYear) {
		type(R.id.firstName, first);
		type(R.id.lastName, "Test");
		type(R.id.email, email);
		type(R.id.password, password);
		click(R.id.birthday);
		((DatePicker) dialog().findViewById(R.id.date_picker)).updateDate(birthYear, 4, 20);
		clickInDialog(R.id.positive_button);
		click(R.id.submit_button);
	}

	/** Launches the app and signs up a new e-mail account through the form; returns its e-mail. */
	protected String signUp(String first) {
		String email = first.toLowerCase() + System.nanoTime() + "@mail.example";
		host.launch();
		await("the sign-in options", () -> shows(R.id.buttonLoginSignup));
		click(R.id.buttonLoginSignup);
		click(R.id.height_display);
		enter("5", "9");
		fillSignUp(first, email, PASSWORD, 1990);
		clickInDialog(R.id.positive_button);
		await("the pairing screen", () -> "fragment_PAIRING".equals(screen()));
		return email;
	}

	/** The user leaves the app and opens it again. */
	protected void comeBack() {
		host.top().finish();
		host.run();
		host.launch();
	}
}
