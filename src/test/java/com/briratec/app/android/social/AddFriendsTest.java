/*
 * Tests of the friend search, reached from the leaderboard tile. A found account can be sent a
 * request, and the request still reaches the server when the user leaves the screen before the
 * answer. Searches by email show a friend as Added and an unknown address as an empty list, and a
 * blank search keeps the last results. The other account's pending requests are read straight from
 * the server.
 */
package com.briratec.app.android.social;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briratec.app.android.R;
import com.briratec.app.tiles.LeaderboardTile;

import org.junit.Test;

public class AddFriendsTest extends SocialTest {
	private void openSearch(String email) {
		home(email);
		tapTile(LeaderboardTile.class);
		click(R.id.addFriendButton);
	}

	private void search(String text) {
		type(R.id.searchBox, text);
		click(R.id.searchButton);
	}

	@Test
	public void findByNameAndSendARequest() throws Exception {
		Phone ann = phone("Ann"), quinn = phone("Quinn");
		openSearch(ann.email);
		search("quin");
		// The partial name quin is enough to find Quinn.
		await("Quinn found", () -> row("Quinn Test") >= 0 && texts().contains("Add friend"));
		clickInRow("Quinn Test", R.id.statusButton);
		await("the request shown as sent", () -> texts().contains("Request sent") && !texts().contains("Add friend"));
		String requests = quinn.get("get_friends_request");
		assertTrue(requests, requests.contains("\"briratecUserId\":" + ann.id));
	}

	@Test
	public void leavingTheSearchBeforeTheRequestIsAnsweredGoesBackToTheLeaderboard() throws Exception {
		Phone ann = phone("Ann"), quinn = phone("Quinn");
		openSearch(ann.email);
		search(quinn.email);
		await("Quinn found", () -> row("Quinn Test") >= 0 && texts().contains("Add friend"));
		// Ann taps add and, before the server answers, presses Back twice: the spinner closes, then the search.
		list().getChildAt(row("Quinn Test")).findViewById(R.id.statusButton).performClick();
		dialog().onBackPressed();
		host.back();
		await("the leaderboard", () -> texts().startsWith("Friends\n") && row("You") >= 0);
		String requests = quinn.get("get_friends_request");
		// The request reaches the server although the screen that sent it was closed.
		assertTrue(requests, requests.contains("\"briratecUserId\":" + ann.id));
	}

	@Test
	public void byEmailFriendsShowAddedUnknownShowNothingAndAnEmptySearchKeepsTheList() throws Exception {
		Phone[] p = friends("Xena", 0, "Ann");
		Phone rory = phone("Rory");
		openSearch(p[1].email);
		search(p[0].email);
		await("Xena, a friend", () -> row("Xena Test") >= 0 && texts().contains("Added"));
		// Tapping Added sends nothing: at the end, Xena's request list still does not name Ann.
		clickText("Added");
		search("nobody@mail.example");
		await("no one", () -> list().getChildCount() == 0);
		search(rory.email);
		await("Rory", () -> row("Rory Test") >= 0 && texts().contains("Add friend"));
		// A search of spaces alone changes nothing: Rory's row is still there once searching
		// stops.
		search("  ");
		host.waitFor(() -> !texts().contains("Searching"));
		assertTrue(texts(), row("Rory Test") >= 0);
		assertFalse(p[0].get("get_friends_request").contains("Ann"));
	}
}
