package com.briratec.app.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.briratec.app.HostTest;
import com.briratec.host.Band;
import com.briratec.host.Host;

import org.json.JSONObject;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HexFormat;

/** Users whose band was paired earlier on another phone, their data on the server, and rows worked by their text. */
public abstract class BandUserTest extends HostTest {

	/** A new account with the stand-in band registered to it. */
	protected static String bandAccount(String firstName) throws Exception {
		String email = account(firstName);
		asUser(email, "post_registration", "{\"pebbleId\":\"" + Band.NAME + "\",\"encryptedToken\":\"a:b\",\"authVersion\":\"1\"}");
		return email;
	}

	/** The server's answer to a request signed as the account's user in a session of its own; a GET when body is null. */
	protected static String asUser(String email, String path, String body) throws Exception {
		JSONObject me = new JSONObject(send("post_login_auth", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}}", null));
		String id = me.getString("briratecUserId");
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update((id + "1.0" + me.getString("userAccessToken") + "YOUR_SHARED_SECRET" + (body == null ? "" : body)).getBytes(UTF_8));
		return send(path, body, "STRIIVAPI 1.0:" + id + ":" + HexFormat.of().formatHex(sha.digest()));
	}

	private static String send(String path, String body, String authorization) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.serve().url() + path).openConnection();
		if (authorization != null) c.setRequestProperty("Authorization", authorization);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(UTF_8));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	/** Signs in and opens the device options from the menu. */
	protected BriratecMainActivity openDeviceOptions(String email) {
		BriratecMainActivity main = signIn(email);
		click(R.id.nav_button);
		clickText(main.getString(R.string.pair_device));
		await("the device options", () -> shows(R.id.alarms_row));
		return main;
	}

	/** Clicks the shown row or button that shows the text. */
	protected void clickText(String text) {
		View v = find(host.top().getWindow().getDecorView(), text);
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (v == null && dialog.isShowing()) v = find(dialog.getWindow().getDecorView(), text);
		}
		assertTrue("no \"" + text + "\" shown in:\n" + texts(), v != null);
		while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
		host.run();
	}

	private static View find(View view, String text) {
		if (!view.isShown()) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
