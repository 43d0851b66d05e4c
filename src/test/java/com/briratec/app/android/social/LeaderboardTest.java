/*
 * Tests the leaderboard's friend requests and ranking. Two requests show above Ann's own row. One
 * is accepted, and the other is declined after it was already answered elsewhere. Friends are then
 * ranked by today's steps alone.
 */
package com.briratec.app.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.tiles.LeaderboardTile;

import org.junit.Test;

import java.time.LocalDate;

public class LeaderboardTest extends SocialTest {
	@Test
	public void acceptOneRequestDeclineAnotherAndFriendsRankByTodaysSteps() throws Exception {
		Phone ann = phone("Ann"), bob = phone("Bob"), cid = phone("Cid");
		walk(ann, LocalDate.now(), 1200);
		// Bob's 9000 steps are yesterday's, so only his 5000 today count, and 9000 must never
		// show.
		walk(bob, LocalDate.now().minusDays(1), 9000);
		walk(bob, LocalDate.now(), 5000);
		ask(bob, ann);
		ask(cid, ann);
		home(ann.email);
		tapTile(LeaderboardTile.class);
		// Request rows come before Ann's own row and carry the Wants to be your friend text.
		await("two friend requests above my row", () -> row("Bob") >= 0 && row("Cid") >= 0 && row("You") > row("Cid")
				&& texts().contains("Wants to be your friend"));

		clickInRow("Bob", R.id.acceptButton);
		await("Bob ranked above me by today's steps", () -> row("You") > row("Bob") && row("Bob") >= 0 && texts().contains("5,000"));
		// Cid's request was answered on Ann's other phone meanwhile, so the server refuses this one's answer.
		ann.post("post_friends_action", "{\"action\":\"REJECT\",\"userId\":" + cid.id + "}");
		clickInRow("Cid", R.id.declineButton);
		// Cid's row goes away even though the server refuses this decline.
		await("Cid gone", () -> row("Cid") < 0);
		assertFalse(texts(), texts().contains("9,000") || texts().contains("Wants to be your friend"));
		// Cid is not ranked: Bob with 5000 steps today is 1, and Ann with 1200 is 2.
		assertEquals("the ranks count friends alone", "1 2", rank("Bob") + " " + rank("You"));

		String friends = ann.get("get_friends"), requests = ann.get("get_friends_request");
		assertTrue(friends, friends.contains("\"Bob\"") && !friends.contains("Cid"));
		assertFalse(requests, requests.contains("Cid") || requests.contains("Bob"));
	}

	private String rank(String name) {
		// The rank text of the shown row with that name.
		return ((TextView) list().getChildAt(row(name)).findViewById(R.id.leaderboardRank)).getText().toString();
	}
}
