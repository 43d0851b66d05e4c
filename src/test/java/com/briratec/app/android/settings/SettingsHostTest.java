package com.briratec.app.android.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.HostTest;
import com.briratec.app.android.R;
import com.briratec.host.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.Parse;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/** Works the settings screens: the slide-out menu, their rows and the dialogs they open. */
abstract class SettingsHostTest extends HostTest {
	/** Opens the slide-out menu and the row with the given title. */
	protected void menu(String title) {
		click(R.id.nav_button);
		tap(title);
	}

	/** Taps what shows the text (the top dialog first): a list row, or the clickable view around the text. */
	protected void tap(String text) {
		View v = null;
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0 && v == null; i--) v = find(roots.get(i), text);
		assertNotNull("no \"" + text + "\" shown; the screen shows:\n" + texts(), v);
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof ListView) {
				ListView list = (ListView) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				host.run();
				return;
			}
			if (v.hasOnClickListeners() || v instanceof Checkable) {
				v.performClick();
				host.run();
				return;
			}
		}
		fail("\"" + text + "\" can't be tapped");
	}

	/** The settings row with the given header. */
	protected View row(String header) {
		View v = find(host.top().getWindow().getDecorView(), header);
		assertNotNull("no row " + header, v);
		return (View) v.getParent();
	}

	protected String detail(String header) {
		return ((TextView) row(header).findViewById(R.id.detail_text)).getText().toString();
	}

	/** Types the values into the fields of the top dialog, in order, and presses its OK. */
	protected void enter(String... values) {
		Dialog d = dialog();
		List<EditText> fields = new ArrayList<>();
		collect(d.getWindow().getDecorView(), fields);
		for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
		d.findViewById(R.id.positive_button).performClick();
		host.run();
	}

	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
		fail("no dialog shown");
		return null;
	}

	/** Signs in on the server as another phone would; the answer (the account with its profile), or null if refused. */
	protected static String login(String email, String password) throws Exception {
		return ask("post_login_auth", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + password + "\"}}", null);
	}

	/** Registers a band of the given name to the account, as the app does when it pairs on another phone. */
	protected static void registerBand(String email, String pebbleId) throws Exception {
		JsonObject me = JsonParser.parseString(login(email, PASSWORD)).getAsJsonObject();
		String id = me.get("briratecUserId").getAsString(), body = "{\"pebbleId\":\"" + pebbleId + "\",\"encryptedToken\":\"a:b\"}";
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update((id + "1.0" + me.get("userAccessToken").getAsString() + "YOUR_SHARED_SECRET" + body).getBytes(StandardCharsets.UTF_8));
		assertTrue(ask("post_registration", body, "STRIIVAPI 1.0:" + id + ":" + HexFormat.of().formatHex(sha1.digest())).contains("\"valid\""));
	}

	/** The account's row of a Parse class on the server, or null. */
	protected static JsonObject parseRow(String className, String email) throws Exception {
		String id = JsonParser.parseString(login(email, PASSWORD)).getAsJsonObject().get("briratecUserId").getAsString();
		JsonArray rows = JsonParser.parseString(ask("parse/classes/" + className, "{\"where\":\"{\\\"userId\\\":" + id + "}\",\"_method\":\"GET\"}", null))
				.getAsJsonObject().getAsJsonArray("results");
		return rows.size() == 0 ? null : rows.get(0).getAsJsonObject();
	}

	/** Posts to the stub server; the answer, or null when refused. */
	private static String ask(String path, String body, String authorization) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.serve().url() + path).openConnection();
		if (authorization != null) c.setRequestProperty("Authorization", authorization);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
	}

	/** Until the host does it: the phone's network is connected, and Parse's saveEventually queue, made when the app
	 *  started (before the host granted ACCESS_NETWORK_STATE, so it never runs), is made anew at its next use. */
	protected void parseOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Field queue = Parse.class.getDeclaredField("eventuallyQueue");
		queue.setAccessible(true);
		host.waitFor(() -> {
			try {
				return queue.get(null) != null;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		queue.set(null, null);
	}

	/** The texts a view draws itself (the tiles draw theirs on the canvas). */
	protected static List<String> drawn(View v) {
		List<String> texts = new ArrayList<>();
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		roots.add(host.top().getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(d.getWindow().getDecorView());
		return roots;
	}

	private static View find(View v, String text) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void collect(View v, List<EditText> fields) {
		if (v instanceof EditText) fields.add((EditText) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), fields);
	}
}
