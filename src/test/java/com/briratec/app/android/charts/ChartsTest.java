/*
 * Opens the charts behind dashboard tiles and checks which day is picked and what value is shown
 * for it. Activity comes from seeded days and sleep from seeded nights or a raw Parse SleepData
 * record. picked gathers the text of every visible TextView under the top window through onScreen,
 * one per line, and looks for the day label, the value and the title as whole lines. Pages beside
 * the current one are left out because they have no visible rectangle.
 */
package com.briratec.app.android.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.ChartHorizontalListView;
import com.briratec.app.tiles.DashboardTest;
import com.briratec.app.util.DateUtil;

import org.junit.Test;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/** The charts a tile opens: activity per day from get_charts, sleep per night from Parse, and the day picked. */
public class ChartsTest extends DashboardTest {

	/** The day picked and its value on the screen (not on a page beside it), under the page's title. */
	private boolean picked(LocalDate day, String value, String title) {
		// The leading newline lets the first text match the "\n…\n" patterns, so each search is a
		// whole-line match: a value of "60" will not match inside "600".
		StringBuilder shown = new StringBuilder("\n");
		onScreen(host.top().getWindow().getDecorView(), shown);
		return shown.indexOf("\n" + DateUtil.getDayWithMonthFormatter().format(java.sql.Date.valueOf(day)) + "\n") >= 0
				&& shown.indexOf("\n" + value + "\n") >= 0 && shown.indexOf("\n" + title + "\n") >= 0;
	}

	private static void onScreen(View v, StringBuilder out) {
		// getGlobalVisibleRect returns false for a view clipped off screen, which drops pager
		// pages next to the one in view.
		if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())) out.append(((TextView) v).getText()).append('\n');
		// Walks the tree depth first in child order, so texts are appended in layout order.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) onScreen(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void aChartShowsTheActivityOfEachDayAndTheValuesOfTheDayPicked() throws Exception {
		String email = account("Fay", null);
		LocalDate today = LocalDate.now();
		// The last argument is read back as minutes: 3600 gives "60", 5400 gives "90" and 600
		// gives "10" in the checks below.
		activity(email, day(today, 4000, 1000, 0, 321.5, 2.5, 3600), day(today.minusDays(1), 8000, 0, 0, 500, 4, 5400),
				day(today.minusDays(3), 2000, 0, 0, 100, 1, 600));
		signIn(email);
		// Five tiles for an account with no device here, nine for a Touch account in the sleep
		// tests.
		await("the tiles", () -> tiles().size() == 5);
		// without a band there is no stairs page, so the minutes page is not at its type's place in the list of types
		tap(tile("Active minutes tile"));
		await("today's active minutes", () -> picked(today, "60", "Active minutes"));
		ChartHorizontalListView bars = (ChartHorizontalListView) view(R.id.hlvCustomList);
		// Both ends are counted, so if three months back is 92 days away the list has 93 bars.
		assertEquals("a bar a day from three months back to today", ChronoUnit.DAYS.between(today.minusMonths(3), today) + 1,
				bars.getAdapter().getCount());

		// Dragging one bar's width moves the pick one day back; the next drag of two widths lands
		// three days back.
		drag(bars, bars.getChildAt(0).getWidth());
		await("yesterday's", () -> picked(today.minusDays(1), "90", "Active minutes"));
		drag(bars, 2 * bars.getChildAt(0).getWidth());
		await("three days back", () -> picked(today.minusDays(3), "10", "Active minutes"));
	}

	@Test
	public void theSleepChartShowsTheNightsFromParseByDayAndOneByOne() throws Exception {
		String email = account("Gus", TOUCH);
		// A night at offset 0 is shown under today and one at offset 1 under yesterday, with 450
		// minutes shown as 7h 30m and 390 as 6h 30m.
		sleep(email, 0, 450);
		sleep(email, 1, 390);
		signIn(email);
		await("the tiles", () -> tiles().size() == 9);
		tap(tile("Sleep tile"));
		LocalDate today = LocalDate.now();
		await("last night's sleep", () -> picked(today, "7h 30m", "Sleep"));

		click(R.id.calendarButton);
		// The latest popup window in the app is the day-or-week menu the calendar button opens.
		PopupWindow menu = shadowOf(host.app).getLatestPopupWindow();
		assertTrue("the day or week menu", menu.isShowing());
		menu.getContentView().findViewById(R.id.day).performClick();
		// Runs the pending work the day choice queued before the day view is checked.
		host.run();
		await("last night, its hours", () -> picked(today, "7h 30m", "Sleep") && texts().contains("11:30 PM – 7:00 AM"));
		click(R.id.previous_night);
		await("the night before", () -> picked(today.minusDays(1), "6h 30m", "Sleep") && texts().contains("12:30 AM – 7:00 AM"));
	}

	@Test
	public void aNightWithoutItsLogOnParseShowsTheChartErrorInsteadOfLoadingForever() throws Exception {
		String email = account("Hal", TOUCH);
		Instant start = Instant.now().minus(Duration.ofHours(8));
		// a night as SleepSubmitter saves it, but without its "log"
		post("parse/classes/SleepData", "{\"userId\":" + userId(email) + ",\"date\":{\"__type\":\"Date\",\"iso\":\"" + start
				+ "\"},\"startTime\":" + start.toEpochMilli() + ",\"totalMinutes\":450,\"typeMinutes\":[390,40,20]}");
		signIn(email);
		await("the tiles", () -> tiles().size() == 9);
		tap(tile("Sleep tile"));
		await("the chart error", () -> says(R.string.chart_data_error));
	}
}
