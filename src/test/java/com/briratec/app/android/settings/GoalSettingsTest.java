package com.briratec.app.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.tiles.ActivityProgressTile;
import com.briratec.host.ShadowPeripheralManagerWrapper;
import com.briratec.sdk.BriratecActivityGoal;
import com.briratec.sdk.BriratecActivityGoal.GoalType;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Config(shadows = GoalSettingsTest.BandGoals.class)
public class GoalSettingsTest extends SettingsHostTest {
	/** Until the band stand-in keeps them: the distance milestones the app hands to the band, and the last ones. */
	@Implements(className = "com.briratec.sdk.PeripheralManagerWrapper", isInAndroidSdk = false)
	public static class BandGoals extends ShadowPeripheralManagerWrapper {
		static final List<Double> distances = new java.util.concurrent.CopyOnWriteArrayList<>();
		static volatile BriratecActivityGoal[] milestones;

		@Implementation
		protected static boolean setMilestones(BriratecActivityGoal[] goals, int size) {
			milestones = goals;
			distances.add(band(GoalType.BRIRATEC_GOAL_TYPE_DISTANCE));
			return false;
		}
	}

	@Test
	public void goalsAreKeptInParseHandedToTheBandAndShownOnTheTiles() throws Exception {
		parseOnline();
		BandGoals.distances.clear();
		String email = account("Ann");
		registerBand(email, "STVA0000000000000001");
		signIn(email);
		assertEquals("[Goal 10,000, Goal 30, Goal 5, Goal 1,500, Goal 1,000]", tileGoals().toString());
		menu("Goals");
		assertFalse("a Play band counts no sleep", texts().contains("Sleep"));
		String[][] goals = {{"Steps", "12000"}, {"Active minutes", "45"}, {"Distance", "8"}, {"Calories", "2000"}, {"Stairs", "20"}};
		for (String[] goal : goals) {
			tap(goal[0]);
			enter(goal[1]);
			assertEquals(goal[1], detail(goal[0]));
		}
		await("the goals in Parse and on the band", () -> {
			try {
				JsonObject row = parseRow("UserConfiguration", email);
				return row != null && row.has("tile_goal_stairs") && row.get("tile_goal_stairs").getAsLong() == 20
						&& Math.abs(band(GoalType.BRIRATEC_GOAL_TYPE_DISTANCE) - 8 / 1.609344) < 0.001;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		JsonObject row = parseRow("UserConfiguration", email);
		assertEquals(12000, row.get("tile_goal_steps").getAsLong());
		assertEquals(45, row.get("tile_goal_time").getAsDouble(), 0);
		assertEquals(8, row.get("tile_goal_distance").getAsDouble(), 0);
		assertEquals(2000, row.get("tile_goal_calories").getAsDouble(), 0);
		assertEquals(12000, band(GoalType.BRIRATEC_GOAL_TYPE_STEPS), 0);
		assertEquals(45, band(GoalType.BRIRATEC_GOAL_TYPE_ACTIVITY_MIN), 0);
		assertEquals(2000, band(GoalType.BRIRATEC_GOAL_TYPE_CALORIES), 0);
		assertFalse("kilometers handed to the band as miles: " + BandGoals.distances, BandGoals.distances.contains(8.0));
		menu("Home");
		assertEquals("[Goal 12,000, Goal 45, Goal 8, Goal 2,000, Goal 20]", tileGoals().toString());
	}

	@Test
	public void sleepGoalForATouchBandMilesForUsUnitsAndUnreadableNumbers() throws Exception {
		parseOnline();
		String email = account("Ann");
		registerBand(email, "H0000000000000000001");
		signIn(email);
		menu("My Account");
		tap("Units");
		tap("US");
		tap("OK");
		menu("Goals");
		assertFalse("a Touch band counts no stairs", texts().contains("Stairs"));
		assertEquals("3.107", detail("Distance"));
		assertEquals("7.5", detail("Sleep (hours)"));
		tap("Steps");
		enter("lots");
		assertTrue(texts().contains("Please enter a valid number."));
		tap("Close");
		assertEquals("10,000", detail("Steps"));
		tap("Distance");
		enter("5");
		tap("Sleep (hours)");
		enter("8");
		await("the goals in Parse", () -> {
			try {
				JsonObject row = parseRow("UserConfiguration", email);
				return row != null && row.has("tile_goal_sleep") && row.get("tile_goal_sleep").getAsDouble() == 480;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		JsonObject row = parseRow("UserConfiguration", email);
		assertEquals(5 * 1.609344, row.get("tile_goal_distance").getAsDouble(), 0.001);
		assertEquals(10000, row.get("tile_goal_steps").getAsLong());
	}

	private static double band(GoalType type) {
		BriratecActivityGoal[] goals = BandGoals.milestones;
		if (goals != null) for (BriratecActivityGoal goal : goals) if (goal.getType() == type) return goal.getGoal();
		return -1;
	}

	/** The goals the activity tiles of the home screen show, in their order. */
	private List<String> tileGoals() {
		List<String> goals = new ArrayList<>();
		tileGoals(host.top().getWindow().getDecorView(), goals);
		return goals;
	}

	private static void tileGoals(View v, List<String> goals) {
		if (v instanceof ActivityProgressTile) goals.add(drawn(v).get(0));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tileGoals(((ViewGroup) v).getChildAt(i), goals);
	}
}
