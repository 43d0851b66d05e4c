package com.briratec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.util.AuthorizationHeaderUtil;
import com.briratec.host.Host;
import com.briratec.sdk.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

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
		return send(path, body).code();
	}

	/** The stub server's answer: its HTTP code and body. */
	protected record Reply(int code, String body) {}

	/** Sends to the stub server (a GET when body is null) with the given header names and values. */
	protected static Reply send(String path, String body, String... headers) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : Host.serve().url() + path).openConnection();
			for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
			if (body != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new Reply(c.getResponseCode(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Signs in on the server as another phone would: the account with a new access token, or the refusal. */
	protected static Reply login(String email, String password) {
		return send("post_login_auth", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + password + "\"}}");
	}

	protected static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalStateException(text, e);
		}
	}

	/** The account signed in on another phone: its requests are signed with a session of its own, as the app signs. */
	protected static class Phone {
		public final String email;
		public final long id;
		private final String token;

		public Phone(String email) {
			this.email = email;
			JSONObject me = json(login(email, PASSWORD).body());
			id = me.optLong("briratecUserId");
			token = me.optString("userAccessToken");
		}

		/** The answer to a request signed as this phone; a GET when body is null. */
		public Reply send(String path, String body, String... headers) {
			String signature = AuthorizationHeaderUtil.getUserAuthorizationHeader(String.valueOf(id), Long.MAX_VALUE, token, body);
			return HostTest.send(path, body, Stream.concat(Stream.of(headers), Stream.of("Authorization", signature)).toArray(String[]::new));
		}

		/** The body of the answer to a signed POST or GET, which must succeed. */
		public String post(String path, String body) {
			return ok(path, send(path, body));
		}

		public String get(String path, String... headers) {
			return ok(path, send(path, null, headers));
		}

		private static String ok(String path, Reply reply) {
			assertEquals(path + " answered " + reply.body(), 200, reply.code());
			return reply.body();
		}

		/** Registers a band with this serial to the account, as the app did when it paired on this phone. */
		public Phone band(String serial) {
			post("post_registration", "{\"pebbleId\":\"" + serial + "\",\"authVersion\":\"1\",\"encryptedToken\":\"a:b\"}");
			return this;
		}
	}

	/** A new account, signed in on another phone. */
	protected static Phone phone(String firstName) throws Exception {
		return new Phone(account(firstName));
	}

	/** The user's rows of a Parse class on the server. */
	protected static JSONArray parseRows(String className, long userId) {
		return json(send("parse/classes/" + className, "{\"where\":\"{\\\"userId\\\":" + userId + "}\",\"_method\":\"GET\"}").body()).optJSONArray("results");
	}

	/** Launches the app and signs in with e-mail through the sign-in screen; returns the main activity. */
	protected BriratecMainActivity signIn(String email) {
		host.launch();
		await("the sign-in options", () -> shows(R.id.buttonLoginEmail));
		click(R.id.buttonLoginEmail);
		type(R.id.email_field, email);
		type(R.id.password_field, PASSWORD);
		click(R.id.signin_button);
		await("the home screen", () -> host.top() instanceof BriratecMainActivity && fragment() != null);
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

	protected String text(int stringId) {
		return host.app.getString(stringId);
	}

	protected boolean says(int stringId) {
		return texts().contains(text(stringId));
	}

	/** The screen in the main activity's content frame, and its tag. */
	protected Fragment fragment() {
		return host.top() instanceof FragmentActivity
				? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
	}

	protected String screen() {
		return fragment() == null ? null : fragment().getTag();
	}

	/** The texts the top screen shows, dialogs included, one a line. */
	protected String texts() {
		StringBuilder out = new StringBuilder();
		if (host.top() != null) texts(host.top().getWindow().getDecorView(), out);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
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

	/** The shown view under this one that shows the text, or null. */
	protected static View find(View view, String text) {
		if (!view.isShown()) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The latest dialog shown, or null. */
	protected Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
		return null;
	}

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

	/** Clicks what shows the text, in the shown dialogs (latest first) or else on the top screen: the list row or the
	 *  clickable view that holds it. */
	protected void clickText(String text) {
		View v = null;
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0 && v == null; i--) {
			if (dialogs.get(i).isShowing()) v = find(dialogs.get(i).getWindow().getDecorView(), text);
		}
		if (v == null) v = find(host.top().getWindow().getDecorView(), text);
		assertTrue("no \"" + text + "\" shown; the screen shows:\n" + texts(), v != null);
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		host.run();
	}

	/** Types the values into the fields of the latest dialog, in order, and presses its OK. */
	protected void enter(String... values) {
		List<EditText> fields = new ArrayList<>();
		fields(dialog().getWindow().getDecorView(), fields);
		for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
		clickInDialog(R.id.positive_button);
	}

	private static void fields(View view, List<EditText> out) {
		if (view instanceof EditText) out.add((EditText) view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
	}

	/** Opens the side menu and taps the row with this label. */
	protected void menu(String label) {
		click(R.id.nav_button);
		int i = menuRows().indexOf(label);
		assertTrue("no menu row " + label + " in " + menuRows(), i >= 0);
		ListView list = menuList();
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		host.run();
	}

	/** The labels of the side menu's rows. */
	protected List<String> menuRows() {
		ListView list = menuList();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	private ListView menuList() {
		return ((ListFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("Briratec_Navigation_Fragment")).getListView();
	}

	/** The home screen's tile of this class, or null. */
	protected <T extends View> T tile(Class<T> type) {
		ViewGroup grid = (ViewGroup) view(R.id.tileGridView);
		for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
			if (type.isInstance(grid.getChildAt(i))) return type.cast(grid.getChildAt(i));
		}
		return null;
	}

	/** Taps the home screen's tile of this class, as a finger on its middle. */
	protected void tapTile(Class<? extends View> type) {
		ViewGroup grid = (ViewGroup) view(R.id.tileGridView);
		// The grid sizes its tiles from its width of the pass before; a phone lays a new window out more than once.
		grid.requestLayout();
		host.advance(Duration.ofMillis(100));
		View tile = tile(type);
		assertTrue("no " + type.getSimpleName() + " shown:\n" + texts(), tile != null);
		float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.run();
	}

	/** Plays a report of the band's native library (a PeripheralManagerWrapper call-back), as a linked band makes it. */
	protected void nativeReports(String callback, Object... args) throws Exception {
		for (Method m : Class.forName("com.briratec.sdk.PeripheralManagerWrapper").getDeclaredMethods()) {
			if (m.getName().equals(callback) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(null, args);
			}
		}
		host.run();
	}

	protected static DeviceInfo deviceInfo(int batteryPercent) {
		return new DeviceInfo.Builder("1.222").mcuHW("2").hwInfo("0x00").radioHW("31").radioSW("41").crc("0xBEEF").resetCount(4)
				.serialNum("0123456789ABCDEF").batteryPercent(batteryPercent).build();
	}

	/** The band took the token: it reports its info and that it is authorized. */
	protected void bandRegistered() throws Exception {
		nativeReports("didRetrieveDeviceInfo", deviceInfo(80));
		nativeReports("updateStatus", 3);
		nativeReports("operationStatusChanged", 1, 100);
	}
}
