package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.util.AuthorizationHeaderUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The server's answers to a stale session: 1500 (token expired) signs in again unseen, 1600 (token invalid) signs out. */
public class SessionTest extends StartHelper {

	private User stored() {
		return SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(host.app));
	}

	/** The code of the answer to a request signed with the session the app has stored, as the app signs. */
	private int asTheApp(String path, String body) {
		User user = stored();
		return send(path, body, "Authorization", AuthorizationHeaderUtil.getAuthorizationHeader(false, String.valueOf(user.getBriratecUserId()),
				user.getExpires(), user.getUserAccessToken(), body)).code();
	}

	@Test
	public void expiredTokenSignsInAgainUnseen() throws Exception {
		String email = account("Hal");
		signIn(email);
		Host.serve().expireSessions(email);
		assertEquals("the stored session has expired", 400, asTheApp("get_user_state", null));
		// Meanwhile Ivy, on her phone, asks Hal to be friends; the app learns of it only from a request it signs.
		phone("Ivy").post("post_friends_request", "{\"userIds\":[" + stored().getBriratecUserId() + "]}");
		comeBack();
		await("a live session", () -> asTheApp("get_user_state", null) == 200);
		await("Ivy's request on the leaderboard", () -> SocialManager.getInstance(host.app).getAllFriendsOnLeaderBoard(true).stream()
				.anyMatch(u -> "Ivy".equals(u.getFirstName())));
		assertTrue(host.top() instanceof BriratecMainActivity);
		assertTrue(texts(), !says(R.string.force_sign_out_message) && "fragment_TILES".equals(screen()));
	}

	@Test
	public void invalidTokenSignsOut() throws Exception {
		signIn(account("Ida"));
		assertEquals(200, asTheApp("post_logout", "{}"));
		comeBack();
		await("the signed-out message", () -> says(R.string.force_sign_out_message));
		clickInDialog(R.id.positive_button, text(R.string.force_sign_out_message));
		// The service is sticky: the system starts it again, now with no user stored.
		Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
		host.run();
		await("the sign-in options", () -> shows(R.id.buttonLoginEmail));
		comeBack();
		await("the sign-in options", () -> shows(R.id.buttonLoginEmail));
	}
}
