package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.util.AuthorizationHeaderUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.host.Host;

import org.json.JSONObject;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/** The server's answers to a stale session: 1500 (token expired) signs in again unseen, 1600 (token invalid) signs out. */
public class SessionTest extends StartHelper {

	/** Sends the request to the stub server signed with this session, as the app does. */
	private static int signed(String path, String body, long userId, long expires, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.serve().url() + path).openConnection();
		String auth = AuthorizationHeaderUtil.getAuthorizationHeader(false, String.valueOf(userId), expires, token, body);
		if (auth != null) c.setRequestProperty("Authorization", auth);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return c.getResponseCode();
	}

	/** Sends the request signed with the session the app has stored. */
	private int asTheApp(String path, String body) throws Exception {
		User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(host.app));
		return signed(path, body, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());
	}

	/** The user leaves the app and opens it again. */
	private void comeBack() {
		host.top().finish();
		host.run();
		host.launch();
	}

	@Test
	public void expiredTokenSignsInAgainUnseen() throws Exception {
		String email = account("Hal");
		signIn(email);
		Host.serve().expireSessions(email);
		assertEquals("the stored session has expired", 400, asTheApp("get_user_state", null));
		// Meanwhile Ivy, on her phone, asks Hal to be friends; the app learns of it only from a request it signs.
		JSONObject ivy = new JSONObject(authReply("{\"username\":\"" + account("Ivy") + "\",\"password\":\"" + PASSWORD + "\"}").substring(4));
		long hal = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(host.app)).getBriratecUserId();
		assertEquals(200, signed("post_friends_request", "{\"userIds\":[" + hal + "]}", ivy.getLong("briratecUserId"), ivy.getLong("expires"),
				ivy.getString("userAccessToken")));
		comeBack();
		await("a live session", () -> {
			try {
				return asTheApp("get_user_state", null) == 200;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		await("Ivy's request on the leaderboard", () -> SocialManager.getInstance(host.app).getAllFriendsOnLeaderBoard(true).stream()
				.anyMatch(u -> "Ivy".equals(u.getFirstName())));
		assertTrue(host.top() instanceof BriratecMainActivity);
		assertTrue(texts(), !says(R.string.force_sign_out_message) && "fragment_TILES".equals(fragment().getTag()));
	}

	@Test
	public void invalidTokenSignsOut() throws Exception {
		signIn(account("Ida"));
		assertEquals(200, asTheApp("post_logout", "{}"));
		comeBack();
		await("the signed-out message", () -> says(R.string.force_sign_out_message));
		clickInDialog(R.id.positive_button, host.app.getString(R.string.force_sign_out_message));
		await("the sign-in options", () -> shows(R.id.buttonLoginEmail));
		comeBack();
		await("the sign-in options", () -> shows(R.id.buttonLoginEmail));
	}
}
