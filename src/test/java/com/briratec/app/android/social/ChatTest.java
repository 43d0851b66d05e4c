/*
 * Tests of the chat screens. They cover the threads list from the chat tile with its unread dot,
 * and a conversation where an empty message is not sent and a typed one is. They also cover canned
 * cheers from the leaderboard's chat bubble and a new chat started with the compose button.
 * Friendships and incoming messages are set up straight on the server, and sent messages are
 * checked by reading the other account's conversation back from it.
 */
package com.briratec.app.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.briratec.app.android.R;
import com.briratec.app.tiles.ChatTile;
import com.briratec.app.tiles.LeaderboardTile;
import com.briratec.host.Band;

import org.json.JSONArray;
import org.junit.Test;

public class ChatTest extends SocialTest {
	/** Bob and Ann are friends; Ann's account has the stand-in band, whose vendor has chat. */
	private Phone[] friendsWithChat() throws Exception {
		Phone[] p = friends("Bob", 5000, "Ann");
		p[1].band(Band.NAME);
		return p;
	}

	private static JSONArray conversation(Phone from, Phone with) {
		// Reads from's conversation with the other account and returns its messages array, or null
		// if the answer has none.
		return json(from.get("get_conversation", "briratecUserId", String.valueOf(with.id))).optJSONArray("messages");
	}

	private View unreadDot(String row) {
		// The unread marker in the row showing the text; call it only while that row is shown,
		// because row() gives -1 otherwise.
		return list().getChildAt(row(row)).findViewById(R.id.unread);
	}

	@Test
	public void threadsOpenAConversationWhereATypedMessageIsSent() throws Exception {
		Phone[] p = friendsWithChat();
		Phone bob = p[0], ann = p[1];
		// Bob's cheer is posted straight to the server, so Ann first sees it as an unread thread.
		bob.post("post_message", "{\"cheer\":{\"briratecUserId\":" + ann.id + ",\"message\":\"Hi Ann\",\"steps\":5000}}");
		home(ann.email);
		tapTile(ChatTile.class);
		await("Bob's message, unread", () -> texts().startsWith("Messages\n") && row("Hi Ann") >= 0 && unreadDot("Hi Ann").isShown());
		clickInRow("Hi Ann", 0);
		await("the conversation", () -> texts().contains("Bob Test\nHi Ann\n"));
		host.back();
		// Opening the conversation marked the thread read, so after going back its dot is hidden.
		await("Bob's message, read", () -> row("Hi Ann") >= 0 && !unreadDot("Hi Ann").isShown());
		clickInRow("Hi Ann", 0);
		await("the conversation again", () -> texts().contains("Bob Test\nHi Ann\n"));

		click(R.id.send);
		// Send with an empty box leaves only Bob's one message in the list.
		assertEquals("an empty message is not sent", 1, list().getCount());
		type(R.id.new_message, "Hello Bob");
		click(R.id.send);
		await("my message shown", () -> row("Hello Bob") >= 0);
		// The input box is emptied once the message shows.
		assertEquals("", ((android.widget.TextView) view(R.id.new_message)).getText().toString());
		// Bob's copy of the conversation then holds two messages: his cheer, then Ann's reply at
		// index 1.
		await("the message sent", () -> conversation(bob, ann).length() == 2);
		assertEquals("Hello Bob", conversation(bob, ann).getJSONObject(1).getString("message"));

		host.back();
		await("the thread with my message, read", () -> row("Hello Bob") >= 0 && !unreadDot("Hello Bob").isShown());
	}

	@Test
	public void aCannedCheerFromTheLeaderboardsChatBubble() throws Exception {
		Phone[] p = friends("Bob", 5000, "Ann");
		home(p[1].email);
		tapTile(LeaderboardTile.class);
		await("Bob", () -> row("Bob") >= 0);
		clickInRow("Bob", R.id.chatBubble);
		await("the conversation with Bob", () -> texts().startsWith("Bob Test\n"));
		click(R.id.canned_messages);
		String shown = texts();
		// The canned list opens with a greeting built from Bob's name and his 5000 steps today.
		assertTrue(shown, shown.contains("Dear Bob,\nGreat job today, Bob!\n5000 steps already, keep it up!\n"));
		int cheers = 0;
		for (String line : new String[] {"Can you reach 7000 steps today?", "I'm going for 2000 steps. Join me!", "Let's go for a walk together!",
				"You're on fire, Bob!", "Time to get moving!", "Every step counts. Nice work!", "Race you to 7000 steps!"}) {
			if (shown.contains(line + "\n")) cheers++;
		}
		// Only the number of these seven lines offered is checked, four, and a reply to a cheer
		// must not be among them.
		assertEquals(shown, 4, cheers);
		assertFalse(shown, shown.contains("Thanks for the cheer!"));

		clickText("5000 steps already, keep it up!");
		// Picking a line closes the canned list and sends that line as the conversation's first
		// message.
		assertFalse(texts().contains("Dear Bob,"));
		await("the cheer sent", () -> conversation(p[0], p[1]).length() == 1);
		assertEquals("5000 steps already, keep it up!", conversation(p[0], p[1]).getJSONObject(0).getString("message"));
	}

	@Test
	public void aNewChatWithAFriend() throws Exception {
		Phone[] p = friendsWithChat();
		home(p[1].email);
		tapTile(ChatTile.class);
		await("no threads yet", () -> texts().contains("No messages yet"));
		click(R.id.composeButton);
		await("friends to write to", () -> texts().startsWith("New Message\n") && row("Bob Test") >= 0);
		clickInRow("Bob Test", 0);
		await("the conversation with Bob", () -> texts().startsWith("Bob Test\n"));
		type(R.id.new_message, "First!");
		click(R.id.send);
		await("the message sent", () -> conversation(p[0], p[1]).length() == 1);
	}
}
