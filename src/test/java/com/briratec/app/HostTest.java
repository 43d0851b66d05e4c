package com.briratec.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/** Runs the app from its start under the host, against the stub server, and reads and works its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	private static final AtomicLong accounts = new AtomicLong(System.nanoTime());
	protected static final String PASSWORD = "secret12";
	protected Host host;

	@BeforeClass
	public static void serve() {
		Host.serve();
	}

	@Before
	public void setUpHost() {
		host = new Host();
	}

	@After
	public void endHost() {
		host.end();
	}

	/** A new account on the server, as if made earlier on another phone; returns its e-mail. */
	protected static String account(String firstName) throws Exception {
		String email = firstName.toLowerCase() + accounts.incrementAndGet() + "@mail.example";
		post("post_auth_user", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\",\"firstName\":\""
				+ firstName + "\",\"lastName\":\"Test\",\"accountCreationMethod\":\"EMAIL\",\"gender\":2,\"height\":180,"
				+ "\"weight\":80,\"units\":0,\"birthDay\":\"1980-01-01\"}}");
		return email;
	}

	protected static int post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.serve().url() + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode();
	}

	/** Launches the app and signs in with e-mail through the sign-in screen; returns the main activity. */
	protected BriratecMainActivity signIn(String email) {
		host.launch();
		await("the sign-in options", () -> shows(R.id.buttonLoginEmail));
		click(R.id.buttonLoginEmail);
		type(R.id.email_field, email);
		type(R.id.password_field, PASSWORD);
		click(R.id.signin_button);
		await("the home screen", () -> host.top() instanceof BriratecMainActivity && host.top().findViewById(R.id.content_frame) != null
				&& ((BriratecMainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
		return (BriratecMainActivity) host.top();
	}

	protected void await(String what, java.util.function.BooleanSupplier condition) {
		assertTrue("waited in vain for " + what + "; the screen shows:\n" + texts(), host.waitFor(condition));
	}

	protected View view(int id) {
		Activity top = host.top();
		return top == null ? null : top.findViewById(id);
	}

	protected boolean shows(int id) {
		View v = view(id);
		return v != null && v.isShown();
	}

	protected void click(int id) {
		View v = view(id);
		assertTrue("no view " + id + " shown", v != null && v.isShown());
		v.performClick();
		host.run();
	}

	protected void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	/** The texts the top screen shows, dialogs included, one a line. */
	protected String texts() {
		StringBuilder out = new StringBuilder();
		if (host.top() != null) texts(host.top().getWindow().getDecorView(), out);
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
