/*
 * Tests of profiles opened from the leaderboard. A friend's profile shows lifetime stats, and
 * unfriending asks for confirmation first. A friend with an empty last name is shown by first
 * name. Ann's own profile shows her best day, and a picture picked for the avatar ends up as a
 * UserPhoto row in Parse. The picker is answered by handing a temporary PNG back to the activity.
 */
package com.briratec.app.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.briratec.app.android.R;
import com.briratec.app.tiles.LeaderboardTile;

import org.json.JSONArray;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;

import javax.imageio.ImageIO;

public class UserProfileTest extends SocialTest {
	@Test
	public void aFriendsProfileShowsTheirStatsAndUnfriends() throws Exception {
		Phone[] p = friends("Bob", 5000, "Ann");
		home(p[1].email);
		tapTile(LeaderboardTile.class);
		await("Bob", () -> row("Bob") >= 0);
		clickInRow("Bob", 0);
		await("Bob's profile", () -> texts().contains("Bob T\n") && shows(R.id.profileUnfriendButton));
		clickText("Lifetime");
		// The lifetime figures come from the one day walked: 5000 steps give 5000/20 = 250
		// calories, 5000 × 0.0008 = 4 km and 5000/2 = 2500 seconds, shown as 42 active minutes.
		assertTrue(texts(), texts().contains("Steps\n5000\nCalories\n250\nKilometers\n4\nActive minutes\n42\n"));

		click(R.id.profileUnfriendButton);
		assertTrue(texts(), texts().contains("Remove Bob from your friends?"));
		// Close cancels; the unfriend button is then tapped again and confirmed with OK.
		clickText("Close");
		click(R.id.profileUnfriendButton);
		clickText("OK");
		await("the leaderboard without Bob", () -> texts().startsWith("Friends\n") && row("You") >= 0 && row("Bob") < 0);
		// On the server, Bob's friends no longer include Ann.
		assertFalse(p[0].get("get_friends").contains("Ann"));
	}

	@Test
	public void aFriendWithNoLastNameShowsTheirFirstNameOnTheirProfile() throws Exception {
		String email = "cy" + System.nanoTime() + "@mail.example";
		post("post_auth_user", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD
				+ "\",\"firstName\":\"Cy\",\"lastName\":\"\",\"accountCreationMethod\":\"EMAIL\",\"gender\":2,\"height\":180,\"weight\":80,\"units\":0}}");
		Phone cy = new Phone(email), ann = phone("Ann");
		ask(cy, ann);
		ann.post("post_friends_action", "{\"action\":\"ACCEPT\",\"userId\":" + cy.id + "}");
		home(ann.email);
		tapTile(LeaderboardTile.class);
		await("Cy", () -> row("Cy") >= 0);
		clickInRow("Cy", 0);
		// With an empty last name the heading is the first name followed by a space.
		await("Cy's profile", () -> texts().contains("Cy \n") && shows(R.id.profileUnfriendButton));
	}

	@Test
	public void ownProfileTakesAPictureIntoParse() throws Exception {
		Phone ann = phone("Ann");
		walk(ann, LocalDate.now().minusDays(1), 3000);
		walk(ann, LocalDate.now(), 1200);
		home(ann.email);
		tapTile(LeaderboardTile.class);
		await("my row", () -> row("You") >= 0);
		clickInRow("You", 0);
		await("my profile", () -> texts().contains("Ann Test\n"));
		assertFalse(shows(R.id.profileUnfriendButton));
		// The best day is yesterday's 3000 steps rather than today's 1200: 150 calories, 3000 ×
		// 0.0008 = 2.4 km and 1500 seconds shown as 25 minutes.
		assertTrue("my best day, in full", texts().contains("Steps\n3000\nCalories\n150\nKilometers\n2.4\nActive minutes\n25\n"));

		String first = pick(ann.id, 400, null);
		// The picture, 400 by 300, shows on the avatar 300 wide.
		assertEquals(300, ((BitmapDrawable) ((ImageView) view(R.id.profileAvatar)).getDrawable()).getBitmap().getWidth());
		String second = pick(ann.id, 320, first);
		// A second pick replaces the first, so Parse holds a new file name.
		assertNotEquals(first, second);
	}

	/** Picks a picture with the avatar; returns the file of the account's one UserPhoto in Parse once it is not the old one. */
	private String pick(long id, int width, String old) throws Exception {
		File png = File.createTempFile("picked", ".png");
		// The temporary picture is removed when the JVM exits.
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(width, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		click(R.id.profileAvatar);
		Intent chooser = host.elsewhere.remove(0); // the phone's picker, answered here
		// The picker comes wrapped in a chooser; the wrapped intent asks for content.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The activity gets the result as if the user had picked the PNG, by its file URI.
		shadowOf(host.top()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		host.back();
		// A one-element array lets the await lambda hand out the file name it found.
		String[] file = new String[1];
		await("the picture in Parse", () -> {
			JSONArray rows = parseRows("UserPhoto", id);
			// Only a single UserPhoto row counts; the name of its imageFile identifies the upload.
			file[0] = rows.length() == 1 ? rows.optJSONObject(0).optJSONObject("imageFile").optString("name") : null;
			// Waiting until the name differs from old keeps a second pick from returning the first
			// upload.
			return file[0] != null && !file[0].equals(old);
		});
		return file[0];
	}
}
