package com.briratec.app.tiles;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.HostTest;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.util.AuthorizationHeaderUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.host.Host;
import com.briratec.sdk.BriratecActivityData;

import org.json.JSONObject;
import org.junit.Before;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** The home screen's and the charts' jobs: accounts with a band, activity and sleep on the server, and the screen's gestures. */
public abstract class DashboardTest extends HostTest {
	/** A touch band (sleep, no stairs) and a Walgreens band, by the serial patterns of the stub server's features. */
	protected static final String TOUCH = "H1234567890123456789", WALGREENS = "GW234567890123456789";

	/**
	 * Workarounds until the host ends a run as the phone ends the app's process. Parse.initialize makes its
	 * save-eventually queue on a thread while the app starts, before the host grants the manifest's permissions; a
	 * queue made without ACCESS_NETWORK_STATE never runs, so saveEventually never reaches the server: dropping it
	 * lets Parse make it again when first needed. The URL map (RootUrl.instance) outlives the run: the next run's
	 * first screen calls the server with it before anyone signs in, and signs the new account out on the refusal.
	 * The vendor and features of the last account would shape the next one's first tiles.
	 */
	@Before
	public void endWhatThePreviousRunLeft() throws Exception {
		Field mutex = com.parse.Parse.class.getDeclaredField("MUTEX");
		mutex.setAccessible(true);
		synchronized (mutex.get(null)) {
			reset(com.parse.Parse.class, "eventuallyQueue", null);
		}
		reset(com.briratec.app.rootUrl.RootUrl.class, "instance", null);
		reset(EnabledFeaturesUtil.class, "vendor", EnabledFeaturesUtil.Vendor.BRIRATEC);
		EnabledFeaturesUtil.Feature.disableAllFeatures();
	}

	private static void reset(Class<?> type, String field, Object value) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The stub server's answer to a request signed as AuthorizationHeaderUtil signs the app's, by a session of email. */
	protected static JSONObject signed(String email, String path, String body) throws Exception {
		return call(session(email), path, body);
	}

	private static JSONObject session(String email) throws Exception {
		return call(null, "post_login_auth", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}}");
	}

	protected static long userId(String email) throws Exception {
		return session(email).getLong("briratecUserId");
	}

	/** The stub server's answer to an unsigned request (Parse's routes). */
	protected static JSONObject unsigned(String path, String body) throws Exception {
		return call(null, path, body);
	}

	private static JSONObject call(JSONObject session, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.serve().url() + path).openConnection();
		c.setDoOutput(true);
		if (session != null) c.setRequestProperty("Authorization", AuthorizationHeaderUtil.getUserAuthorizationHeader(
				session.getString("briratecUserId"), session.getLong("expires"), session.getString("userAccessToken"), body));
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (c.getResponseCode() != 200) throw new AssertionError(path + ": " + c.getResponseCode() + " " + reply);
			return new JSONObject(reply);
		}
	}

	/** A new account whose band is registered to it, as pairing on another phone left it. */
	protected static String account(String firstName, String band) throws Exception {
		String email = account(firstName);
		if (band != null) signed(email, "post_registration", "{\"pebbleId\":\"" + band + "\",\"authVersion\":\"1\",\"encryptedToken\":\"a:b\"}");
		return email;
	}

	/** A day's totals as the band's sync posts them: walk, run, stairs, calories, miles, active seconds. */
	protected static String day(LocalDate date, int walk, int run, int stairs, double calories, double miles, int seconds) {
		return "{\"activityDate\":\"" + date + "\",\"walkCount\":" + walk + ",\"runCount\":" + run + ",\"stairCount\":" + stairs
				+ ",\"calories\":" + calories + ",\"distance\":" + miles + ",\"activitySeconds\":" + seconds + "}";
	}

	protected static void activity(String email, String... days) throws Exception {
		signed(email, "post_activity_AWS", "{\"activityData\":[" + String.join(",", days) + "]}");
	}

	/** A night that ended daysAgo at 7:00 after the given minutes, in Parse's SleepData as SleepSubmitter saves it. */
	protected static void sleep(String email, int daysAgo, int minutes) throws Exception {
		long id = userId(email);
		Instant start = LocalDate.now().minusDays(daysAgo).atTime(7, 0).atZone(ZoneId.systemDefault()).toInstant().minusSeconds(60L * minutes);
		post("parse/classes/SleepData", "{\"userId\":" + id + ",\"date\":{\"__type\":\"Date\",\"iso\":\"" + start + "\"},\"startTime\":"
				+ start.toEpochMilli() + ",\"totalMinutes\":" + minutes + ",\"typeMinutes\":[" + (minutes - 60) + ",40,20],\"log\":[{\"minutes\":"
				+ (minutes - 60) + ",\"type\":0},{\"minutes\":40,\"type\":1},{\"minutes\":20,\"type\":2}]}");
	}

	/** The band's running totals as its library reports them (PeripheralManagerWrapper.activityUpdated). */
	protected void bandUpdate(int walk, int run, int seconds, double miles, double calories) throws Exception {
		Method update = Class.forName("com.briratec.sdk.PeripheralManagerWrapper").getDeclaredMethod("activityUpdated", BriratecActivityData.class);
		update.setAccessible(true);
		update.invoke(null, new BriratecActivityData(walk, 0, run, seconds, miles, calories));
		host.run();
	}

	protected List<Tile> tiles() {
		List<Tile> tiles = new ArrayList<>();
		DraggableTileView grid = (DraggableTileView) view(R.id.tileGridView);
		for (Tile t = grid == null ? null : grid.firstTile; t != null; t = t.next) tiles.add(t);
		return tiles;
	}

	/** The tiles' content descriptions, in order. */
	protected String tileNames() {
		StringBuilder names = new StringBuilder();
		for (Tile t : tiles()) names.append(names.length() > 0 ? ", " : "").append(t.getContentDescription());
		return names.toString();
	}

	protected Tile tile(String name) {
		for (Tile t : tiles()) if (name.contentEquals(t.getContentDescription())) return t;
		throw new AssertionError("no " + name + " among " + tileNames());
	}

	/** What a view shows: the texts it draws and those of its text views, "|" after each. */
	protected static String shown(View v) {
		StringBuilder out = new StringBuilder();
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.append(text).append('|');
			}
		});
		texts(v, out);
		return out.toString();
	}

	private static void texts(View v, StringBuilder out) {
		if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** The middle of v on the screen. */
	protected static float[] middle(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
	}

	/** A finger's action on the screen at (x, y). */
	protected void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		host.top().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Lets the screen settle, scrolls v into view, as the finger would, and taps it. */
	protected void tap(View v) {
		clock(500);
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		host.run();
		float[] at = middle(v);
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		touch(MotionEvent.ACTION_UP, at[0], at[1]);
		host.run();
	}

	/** A slow sideways drag by dx from the middle of v, held still before lifting so that it does not fling. */
	protected void drag(View v, float dx) {
		float[] at = middle(v);
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		for (int step = 1; step <= 5; step++) {
			clock(20);
			touch(MotionEvent.ACTION_MOVE, at[0] + dx * step / 5, at[1]);
		}
		clock(300);
		touch(MotionEvent.ACTION_MOVE, at[0] + dx, at[1]);
		clock(100);
		touch(MotionEvent.ACTION_UP, at[0] + dx, at[1]);
		clock(1000);
	}

	/** Lets the phone's clock go on by ms (animations, long presses). */
	protected void clock(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.run();
	}

	protected BriratecMainActivity home() {
		return (BriratecMainActivity) host.top();
	}

	protected String screen() {
		return String.valueOf(home().getSupportFragmentManager().findFragmentById(R.id.content_frame));
	}
}
