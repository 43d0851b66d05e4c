package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briratec.app.model.User;
import com.briratec.app.util.AuthorizationHeaderUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.host.Host;
import com.briratec.stubserver.StubServer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** The server's answers to a stale session: 1500 (token expired) signs in again unseen, 1600 (token invalid) signs out. */
public class SessionTest extends StartHelper {

	/** Sends the request to the stub server as the app would, signed with the session the app has stored. */
	private int asTheApp(String path, String body) throws Exception {
		User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(host.app));
		HttpURLConnection c = (HttpURLConnection) new URL(Host.serve().url() + path).openConnection();
		String auth = AuthorizationHeaderUtil.getAuthorizationHeader(false, String.valueOf(user.getBriratecUserId()),
				user.getExpires(), user.getUserAccessToken(), body);
		if (auth != null) c.setRequestProperty("Authorization", auth);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return c.getResponseCode();
	}

	/** Workaround until the stub server offers a way: it lets the account's sessions run out now. */
	@SuppressWarnings("unchecked")
	private static void expireSessions(String email) throws Exception {
		StubServer server = Host.serve();
		Field accounts = StubServer.class.getDeclaredField("accounts");
		accounts.setAccessible(true);
		synchronized (server) {
			for (Object account : ((Map<Long, ?>) accounts.get(server)).values()) {
				Field field = account.getClass().getDeclaredField("email");
				field.setAccessible(true);
				if (!email.equals(field.get(account))) continue;
				field = account.getClass().getDeclaredField("tokens");
				field.setAccessible(true);
				((Map<String, Long>) field.get(account)).replaceAll((token, expires) -> System.currentTimeMillis());
			}
		}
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
		expireSessions(email);
		assertEquals("the stored session has expired", 400, asTheApp("get_user_state", null));
		comeBack();
		await("a live session", () -> {
			try {
				return asTheApp("get_user_state", null) == 200;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		host.run();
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
