package com.briratec.app.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.HostTest;
import com.briratec.app.android.R;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.AuthorizationHeaderUtil;
import com.briratec.host.Host;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;

/** Friends, leaderboard, profiles and chat: a second account works from another phone, straight against the server. */
public abstract class SocialTest extends HostTest {

	/** An account signed in on another phone; its requests are signed as the app signs them. */
	protected static class Phone {
		final long id, expires;
		final String email, token;

		Phone(String email) throws Exception {
			this.email = email;
			JSONObject u = json(call(null, "POST", "post_login_auth",
					"{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}}"));
			id = u.getLong("briratecUserId");
			token = u.getString("userAccessToken");
			expires = u.getLong("expires");
		}

		String post(String path, String body) {
			return call(this, "POST", path, body);
		}

		String get(String path, String... header) {
			return call(this, "GET", path, "", header);
		}

		void walk(int steps) {
			walk(LocalDate.now(), steps);
		}

		/** A day's activity, as the band would have synced it. */
		void walk(LocalDate day, int steps) {
			post("post_activity_GAE", "{\"activityData\":[{\"activityDate\":\"" + day + "\",\"walkCount\":" + steps
					+ ",\"calories\":" + steps / 20 + ",\"distance\":" + steps * 0.0008 + ",\"activitySeconds\":" + steps / 2 + "}]}");
		}

		void ask(Phone friend) {
			post("post_friends_request", "{\"userIds\":[" + friend.id + "]}");
		}
	}

	protected static Phone phone(String firstName) throws Exception {
		return new Phone(account(firstName));
	}

	/** Two new accounts that are friends, the first with the given steps today. */
	protected static Phone[] friends(String first, int steps, String second) throws Exception {
		Phone a = phone(first), b = phone(second);
		a.walk(steps);
		a.ask(b);
		b.post("post_friends_action", "{\"action\":\"ACCEPT\",\"userId\":" + a.id + "}");
		return new Phone[] {a, b};
	}

	static String call(Phone as, String method, String path, String body, String... header) {
		try {
			return send(as, method, path, body, header);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalStateException(text, e);
		}
	}

	private static String send(Phone as, String method, String path, String body, String... header) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.serve().url() + path).openConnection();
		c.setRequestMethod(method);
		if (as != null) c.setRequestProperty("Authorization",
				AuthorizationHeaderUtil.getUserAuthorizationHeader(String.valueOf(as.id), as.expires, as.token, body));
		for (int i = 0; i < header.length; i += 2) c.setRequestProperty(header[i], header[i + 1]);
		if (method.equals("POST")) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(path + " answered " + text, 200, code);
			return text;
		}
	}

	/** Starts and ends the app as the phone starts and ends its process, which Host does not do yet: the process-wide
	 *  singletons (with the receivers and listeners of earlier runs' screens) go, and the screens close at the end. */
	@Before
	public void freshProcess() throws ReflectiveOperationException {
		for (Class<?> type : new Class<?>[] {LocalBroadcastManager.class, SocialManager.class, ProfilePhotoLibrary.class}) {
			Field instance = type.getDeclaredField(type == LocalBroadcastManager.class ? "mInstance" : "_instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@After
	public void endApp() throws ReflectiveOperationException {
		for (int i = 0; i < 10 && host.top() != null; i++) {
			host.top().finish();
			host.run();
		}
		freshProcess();
	}

	/** Signs in through the app and closes the messages it shows first, as a user would. */
	protected void home(String email) {
		signIn(email);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View ok = d.isShowing() ? d.findViewById(R.id.positive_button) : null;
			if (ok != null) ok.performClick();
		}
		host.run();
	}

	/** Taps the home screen's tile of the given class, as a finger would. */
	protected void tapTile(Class<?> type) {
		ViewGroup grid = (ViewGroup) view(R.id.tileGridView);
		// The grid sizes its tiles from its width of the pass before; a phone lays a new window out more than once.
		grid.requestLayout();
		host.advance(Duration.ofMillis(100));
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			if (!type.isInstance(tile)) continue;
			float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			host.run();
			return;
		}
		throw new AssertionError("no " + type.getSimpleName() + " on the home screen");
	}

	/** Clicks the shown view, of the top screen or a dialog, that shows the text. */
	protected void clickText(String text) {
		View v = find(host.top().getWindow().getDecorView(), text);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (v == null && d.isShowing()) v = find(d.getWindow().getDecorView(), text);
		}
		assertTrue("no \"" + text + "\" shown:\n" + texts(), v != null);
		v.performClick();
		host.run();
	}

	/** The list of the screen's content (the menu has one too). */
	protected ListView list() {
		return (ListView) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame)
				.getView().findViewById(android.R.id.list);
	}

	/** The index of the shown row of the list that shows the text, or -1. */
	protected int row(String text) {
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) return i;
		}
		return -1;
	}

	/** Taps the row that shows the text, or (id not 0) the view with that id in it. */
	protected void clickInRow(String text, int id) {
		int i = row(text);
		assertTrue("no row " + text + ":\n" + texts(), i >= 0);
		ListView list = list();
		View v = list.getChildAt(i);
		int position = list.getFirstVisiblePosition() + i;
		if (id != 0) v.findViewById(id).performClick();
		else if (v.hasOnClickListeners()) v.performClick();
		else list.performItemClick(v, position, list.getItemIdAtPosition(position));
		host.run();
	}

	private static View find(View v, String text) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}
}
