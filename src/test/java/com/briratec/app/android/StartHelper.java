package com.briratec.app.android;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.HostTest;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the start's tests share: dialogs, the sign-up form, the fragment on screen. */
abstract class StartHelper extends HostTest {

	/** Clicks the view with this id in the latest shown dialog that has one. */
	protected void clickInDialog(int id) {
		clickInDialog(id, null);
	}

	/** Clicks the view with this id in the latest shown dialog that has one and whose message shows the text. */
	protected void clickInDialog(int id, String text) {
		View button = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			View v = dialog.isShowing() ? dialog.findViewById(id) : null;
			View message = dialog.findViewById(R.id.message);
			if (v != null && v.isShown() && (text == null
					|| message instanceof TextView && ((TextView) message).getText().toString().contains(text))) button = v;
		}
		assertTrue("no dialog shows view " + id + "; the screen shows:\n" + texts(), button != null);
		button.performClick();
		host.run();
	}

	/** Fills in the sign-up form as a new user would (birthday through its picker) and presses submit. */
	protected void fillSignUp(String first, String email, String password, int birthYear) {
		type(R.id.firstName, first);
		type(R.id.lastName, "Test");
		type(R.id.email, email);
		type(R.id.password, password);
		click(R.id.birthday);
		Dialog picker = ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(birthYear, 4, 20);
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
		List<EditText> feetAndInches = new ArrayList<>();
		fields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), feetAndInches);
		feetAndInches.get(0).setText("5");
		feetAndInches.get(1).setText("9");
		clickInDialog(R.id.positive_button);
		fillSignUp(first, email, PASSWORD, 1990);
		clickInDialog(R.id.positive_button);
		await("the pairing screen", () -> fragment() != null && "fragment_PAIRING".equals(fragment().getTag()));
		return email;
	}

	private static void fields(View view, List<EditText> out) {
		if (view instanceof EditText) out.add((EditText) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** The screen in the main activity's content frame. */
	protected Fragment fragment() {
		return host.top() instanceof BriratecMainActivity
				? ((BriratecMainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
	}

	/** The stub server's answer to a sign-in with this user JSON, as another phone would get it. */
	protected static String authReply(String user) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(com.briratec.host.Host.serve().url() + "post_auth_user").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"user\":" + user + "}").getBytes("UTF-8"));
		return c.getResponseCode() + " " + new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
	}

	protected boolean says(int stringId) {
		return texts().contains(host.app.getString(stringId));
	}
}
