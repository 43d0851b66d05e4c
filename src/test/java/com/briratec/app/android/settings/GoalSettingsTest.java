package com.briratec.app.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.tiles.ActivityProgressTile;
import com.briratec.host.ShadowPeripheralManagerWrapper;
import com.briratec.sdk.BriratecActivityGoal;
import com.briratec.sdk.BriratecActivityGoal.GoalType;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GoalSettingsTest extends SettingsHostTest {
	@Test
	public void goalsAreKeptInParseHandedToTheBandAndShownOnTheTiles() throws Exception {
		Phone ann = phone("Ann").band("STVA0000000000000001");
		signIn(ann.email);
		assertTiles("[Goal 10,000, Goal 30, Goal 5, Goal 1,500, Goal 1,000]");
		menu("Goals");
		assertFalse("a Play band counts no sleep", texts().contains("Sleep"));
		String[][] goals = {{"Steps", "12000", "steps"}, {"Active minutes", "45", "time"}, {"Distance", "8", "distance"}, {"Calories", "2000", "calories"},
				{"Stairs", "20", "stairs"}};
		for (String[] goal : goals) {
			setGoal(ann, goal[0], goal[1], "tile_goal_" + goal[2], Double.parseDouble(goal[1]));
			assertEquals(goal[1], detail(goal[0]));
		}
		await("the goals on the band", () -> band(GoalType.BRIRATEC_GOAL_TYPE_STEPS) == 12000 && band(GoalType.BRIRATEC_GOAL_TYPE_ACTIVITY_MIN) == 45
				&& band(GoalType.BRIRATEC_GOAL_TYPE_CALORIES) == 2000 && band(GoalType.BRIRATEC_GOAL_TYPE_STAIRS) == 20 && Math.abs(band(GoalType.BRIRATEC_GOAL_TYPE_DISTANCE) - 8 / 1.609344) < 0.001);
		JSONObject row = goals(ann);
		assertEquals(20, row.getLong("tile_goal_stairs"));
		assertEquals(12000, row.getLong("tile_goal_steps"));
		assertEquals(45, row.getDouble("tile_goal_time"), 0);
		assertEquals(8, row.getDouble("tile_goal_distance"), 0);
		assertEquals(2000, row.getDouble("tile_goal_calories"), 0);
		menu("Home");
		assertTiles("[Goal 12,000, Goal 45, Goal 8, Goal 2,000, Goal 20]");
	}

	@Test
	public void sleepGoalForATouchBandMilesForUsUnitsAndUnreadableNumbers() throws Exception {
		Phone ann = phone("Ann").band("H0000000000000000001");
		signIn(ann.email);
		menu("My Account");
		clickText("Units");
		clickText("US");
		clickText("OK");
		menu("Goals");
		assertFalse("a Touch band counts no stairs", texts().contains("Stairs"));
		assertEquals("3.107", detail("Distance"));
		assertEquals("7.5", detail("Sleep (hours)"));
		clickText("Steps");
		enter("lots");
		assertTrue(texts().contains("Please enter a valid number."));
		clickText("Close");
		assertEquals("10,000", detail("Steps"));
		setGoal(ann, "Distance", "5", "tile_goal_distance", 5 * 1.609344);
		setGoal(ann, "Sleep (hours)", "8", "tile_goal_sleep", 480);
		JSONObject row = goals(ann);
		assertEquals(5 * 1.609344, row.getDouble("tile_goal_distance"), 0.001);
		assertEquals(10000, row.getLong("tile_goal_steps"));
	}

	/** Sets the goal through its row and waits until it is kept in Parse, as a user waits for one change before the next
	 *  (the app saves each change as a whole set, read and written back; faster changes can overtake each other). */
	private void setGoal(Phone phone, String goal, String value, String key, double kept) {
		clickText(goal);
		enter(value);
		await(goal + " in Parse", () -> goals(phone) != null && Math.abs(goals(phone).optDouble(key) - kept) < 0.001);
	}

	/** The account's goals in Parse, or null. */
	private static JSONObject goals(Phone phone) {
		return parseRows("UserConfiguration", phone.id).optJSONObject(0);
	}

	/** The goal of this type that the app handed the band last, or -1. */
	private static double band(GoalType type) {
		BriratecActivityGoal[] goals = ShadowPeripheralManagerWrapper.milestones;
		if (goals != null) for (BriratecActivityGoal goal : goals) if (goal.getType() == type) return goal.getGoal();
		return -1;
	}

	/** Waits for the activity tiles of the home screen to show these goals, in their order. */
	private void assertTiles(String goals) {
		host.waitFor(() -> goals.equals(tileGoals().toString()));
		assertEquals(goals, tileGoals().toString());
	}

	private List<String> tileGoals() {
		List<String> goals = new ArrayList<>();
		tileGoals(host.top().getWindow().getDecorView(), goals);
		return goals;
	}

	private static void tileGoals(View v, List<String> goals) {
		if (v instanceof ActivityProgressTile) goals.add(drawn(v).get(0));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tileGoals(((ViewGroup) v).getChildAt(i), goals);
	}

	/** The texts a view draws itself (the tiles draw theirs on the canvas). */
	private static List<String> drawn(View v) {
		List<String> texts = new ArrayList<>();
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}
}
