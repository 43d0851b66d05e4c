/*
 * Drives the home screen end to end. Each test first seeds an account on the stub server through
 * DashboardTest's helpers: a band, day totals, sleep, a saved tile order or a rewards redirect. It
 * then signs in and waits for the tile grid, reading each tile's name and drawn text. Later steps
 * feed band totals, long-press drags and taps. They then check what reaches the server, what is
 * saved in the user preferences, and which fragment or activity opens.
 */
package com.briratec.app.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.briratec.app.android.CCMyLandActivity;
import com.briratec.app.android.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.TreeSet;

/** The home screen: its tiles, their values and the sleep header, rearranging them, and the screens they open. */
public class TilesTest extends DashboardTest {

	/**
	 * True when every part occurs in the tile's drawn text, and true when no parts are given. The
	 * "|" that shown puts after each text lets a part such as "|60|" match only a whole text 60,
	 * not 160 or 600.
	 */
	private boolean showing(String tile, String... parts) {
		String shown = shown(tile(tile));
		for (String part : parts) if (!shown.contains(part)) return false;
		return true;
	}

	@Test
	public void homeShowsTheAccountsTilesWithTodayAgainstTheGoalsAndTheBandsUpdates() throws Exception {
		String email = account("Ann", TOUCH);
		activity(email, day(LocalDate.now(), 4000, 1000, 0, 321.5, 2.5, 3600));
		sleep(email, 0, 415);
		signIn(email);
		// Nine tiles are expected: the five of an account without a band, plus device and sleep
		// for the touch band, plus chat and My Land from the features.
		await("a touch band's tiles with the features chat and My Land", () -> tiles().size() == 9);
		// Compared as sorted sets, so this checks which tiles appear, not their order.
		assertEquals(new TreeSet<>(Arrays.asList("Steps tile", "Active minutes tile", "Distance tile", "Calories tile", "Device tile",
				"Sleep tile", "Leaderboard tile", "Chat tile", "My Land tile")), new TreeSet<>(Arrays.asList(tileNames().split(", "))));
		// Steps come from the posted day: 4000 walk + 1000 run = 5,000, against a goal of 10,000.
		await("today's steps against the goal", () -> showing("Steps tile", "Goal 10,000|", "5,000|"));
		// From the same day: 3600 active seconds shows as 60 minutes, 2.5 miles as 4.02 km (2.5 ×
		// 1.609), and 321.5 calories as 321, with the fraction dropped.
		assertTrue(shown(tile("Active minutes tile")), showing("Active minutes tile", "Goal 30|", "|60|"));
		assertTrue(shown(tile("Distance tile")), showing("Distance tile", "Goal 5|", "Kilometers|4.02|"));
		assertTrue(shown(tile("Calories tile")), showing("Calories tile", "Goal 1,500|", "|321|"));
		assertTrue(shown(tile("Device tile")), showing("Device tile", "Touch|", "Not connected|"));
		assertTrue(shown(tile("Leaderboard tile")), showing("Leaderboard tile", "Your rank: 1st|"));
		assertTrue("the sleep header", shows(R.id.header_text));

		// Waits until the 415-minute night posted above is stored in the "user" preferences.
		await("last night's sleep read", () -> host.app.getSharedPreferences("user", 0).getInt("sleep_minutes", 0) == 415);
		bandUpdate(6000, 1000, 4200, 3.0, 400);
		// The band's running totals replace the day's: 6000 + 1000 = 7,000 steps, 4200 s = 70
		// minutes, 3.0 miles = 4.83 km, and 400 calories.
		await("the band's totals", () -> showing("Steps tile", "7,000|") && showing("Active minutes tile", "|70|")
				&& showing("Distance tile", "|4.83|") && showing("Calories tile", "|400|"));
		// 415 minutes shows as 6 h 55 m against a 7.5 h goal.
		await("last night's sleep", () -> showing("Sleep tile", "Goal 7.5 h|", "|6|h|55|m|"));
		// Passes only once the server's step count for the user equals the band's 7000.
		await("the band's totals posted", () -> stepsOnServer(email) == 7000);
	}

	private static int stepsOnServer(String email) {
		try {
			// Checked exceptions are rethrown as AssertionError, so a failed call fails the test
			// as an assertion.
			return signed(email, "get_user_state", "").getJSONObject("userState").getJSONObject("user").getInt("steps");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void signInBringsBackTheSavedOrderWithTheTilesTheAccountCallsFor() throws Exception {
		String email = account("Bea", null);
		long id = userId(email);
		// leaderboard, calories, steps, sleep, device, active time: saved by another phone
		post("parse/classes/UserConfiguration", "{\"userId\":" + id + ",\"listOfTiles\":[6,4,0,5,8,2]}");
		signIn(email);
		// Codes 5 and 8 (sleep, device) are dropped without a band, leaving 6, 4, 0, 2. The one
		// five-tile entry the list leaves out, distance, follows at the end.
		await("the saved order, then the rest; no band tiles without a band, no chat or My Land without the features",
				() -> tileNames().equals("Leaderboard tile, Calories tile, Steps tile, Active minutes tile, Distance tile"));
		assertFalse("no sleep header without a band", shows(R.id.header_text));
	}

	@Test
	public void longPressAndDragRearrangesTheTilesAndKeepsTheOrder() throws Exception {
		String email = account("Cal", null);
		signIn(email);
		await("the tiles", () -> tileNames().equals("Steps tile, Active minutes tile, Distance tile, Calories tile, Leaderboard tile"));

		clock(500);
		float[] from = middle(tile("Steps tile")), to = middle(tile("Calories tile"));
		// Held for 1000 ms to start the long press, then moved onto Calories' place and lifted.
		// Steps takes the fourth slot and the three tiles after it each move up one.
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		clock(1000);
		touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
		clock(300);
		touch(MotionEvent.ACTION_UP, to[0], to[1]);
		clock(300);
		assertEquals("Active minutes tile, Distance tile, Calories tile, Steps tile, Leaderboard tile", tileNames());

		tap(tile("Leaderboard tile"));
		long id = userId(email);
		// Codes in the new order: 2 active time, 3 distance, 4 calories, 0 steps, 6 leaderboard.
		// The preferences below keep the same order by name.
		await("the order on the server", () -> "[2,3,4,0,6]".equals(String.valueOf(savedTiles(id))));
		assertEquals("[\"TILE_CONTENT_TIME\",\"TILE_CONTENT_DISTANCE\",\"TILE_CONTENT_CALORIES\",\"TILE_CONTENT_STEPS\",\"TILE_CONTENT_LEADERBOARD\"]",
				host.app.getSharedPreferences("user", 0).getString("tiles_configuration", null));
	}

	/** The tiles of the account's newest UserConfiguration row in Parse. */
	private static JSONArray savedTiles(long id) {
		try {
			// A POST whose _method is GET runs a query on the class. "-updatedAt" puts the newest
			// row first, and "where" is itself a JSON string, hence the escaped quotes.
			JSONArray rows = unsigned("parse/classes/UserConfiguration", "{\"_method\":\"GET\",\"order\":\"-updatedAt\",\"where\":\"{\\\"userId\\\":" + id + "}\"}").getJSONArray("results");
			// With no row this yields null, which String.valueOf turns into "null", so the await
			// keeps waiting.
			return rows.length() > 0 ? rows.getJSONObject(0).optJSONArray("listOfTiles") : null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	@Config(shadows = TilesTest.MyLandEngine.class)
	public void aTileOpensItsScreen() throws Exception {
		signIn(account("Dan", TOUCH));
		await("the tiles", () -> tiles().size() == 9);
		String[][] opens = {{"Steps tile", "fragment_CHART"}, {"Sleep tile", "fragment_CHART"}, {"Device tile", "fragment_DEVICE_OPTIONS"},
				{"Leaderboard tile", "fragment_LEADERBOARD"}, {"Chat tile", "fragment_CHAT_THREADS"}};
		// Taps each tile in turn, waits for its fragment and goes back. Home must show all nine
		// tiles again before the next tap, since tile() reads the grid afresh each time.
		for (String[] open : opens) {
			tap(tile(open[0]));
			await(open[0] + " opening " + open[1], () -> screen().contains(open[1]));
			home().pressBackButton();
			await("home again", () -> screen().contains("fragment_TILES") && tiles().size() == 9);
		}
		// My Land opens an activity rather than a fragment. The MyLandEngine shadow named in
		// @Config makes the game activity's static calls do nothing.
		tap(tile("My Land tile"));
		await("the game", () -> host.top() instanceof CCMyLandActivity);
	}

	@Test
	public void aWalgreensBandShowsTheRewardsAndStoreTiles() throws Exception {
		String email = account("Eve", WALGREENS);
		activity(email, day(LocalDate.now(), 4000, 1000, 0, 321.5, 2.5, 3600));
		long id = userId(email);
		// Sends the stub server's rewards redirect before sign-in, with the user id as state, so
		// the Rewards tile can show the day's 5,000 steps.
		post("WG_redirect?state=" + id, "");
		signIn(email);
		await("the rewards account's steps today", () -> tiles().size() == 9 && showing("Rewards tile", "5,000|"));
		tap(tile("Rewards tile"));
		await("the rewards screen", () -> screen().contains("fragment_WALGREENS"));
		home().pressBackButton();
		await("home again", () -> tiles().size() == 9);
		tap(tile("Store tile"));
		await("the store", () -> screen().contains("InAppPurchasesFragment"));
	}

	/** Workaround until the host's shadow of the game's library extends ShadowActivity, which an activity's shadow must. */
	@Implements(className = "com.briratec.app.android.CCMyLandActivity", isInAndroidSdk = false)
	public static class MyLandEngine extends ShadowActivity {
		/**
		 * Empty bodies: under this shadow these four static methods of the game activity do
		 * nothing.
		 */
		@Implementation protected static void writeMyLand() {}
		@Implementation protected static void activityUpdated() {}
		@Implementation protected static void gemsReceived(boolean status) {}
		@Implementation protected static void dataSynced(boolean status) {}
	}
}
