package com.briratec.app.android.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.ChartHorizontalListView;
import com.briratec.app.tiles.DashboardTest;
import com.briratec.app.util.DateUtil;

import org.junit.Test;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/** The charts a tile opens: activity per day from get_charts, sleep per night from Parse, and the day picked. */
public class ChartsTest extends DashboardTest {

	private boolean picked(LocalDate day, String value) {
		String shown = "\n" + texts();
		return shown.contains("\n" + DateUtil.getDayWithMonthFormatter().format(java.sql.Date.valueOf(day)) + "\n") && shown.contains("\n" + value + "\n");
	}

	@Test
	public void aChartShowsTheActivityOfEachDayAndTheValuesOfTheDayPicked() throws Exception {
		String email = account("Fay", null);
		LocalDate today = LocalDate.now();
		activity(email, day(today, 4000, 1000, 0, 321.5, 2.5, 3600), day(today.minusDays(1), 8000, 0, 0, 500, 4, 5400),
				day(today.minusDays(3), 2000, 0, 0, 100, 1, 600));
		signIn(email);
		await("the tiles", () -> tiles().size() == 5);
		// without a band there is no stairs page, so the minutes page is not at its type's place in the list of types
		tap(tile("Active minutes tile"));
		await("today's active minutes", () -> picked(today, "60"));
		ChartHorizontalListView bars = (ChartHorizontalListView) view(R.id.hlvCustomList);
		assertEquals("a bar a day from three months back to today", ChronoUnit.DAYS.between(today.minusMonths(3), today) + 1,
				bars.getAdapter().getCount());

		drag(bars, bars.getChildAt(0).getWidth());
		await("yesterday's", () -> picked(today.minusDays(1), "90"));
		drag(bars, 2 * bars.getChildAt(0).getWidth());
		await("three days back", () -> picked(today.minusDays(3), "10"));
	}

	@Test
	public void theSleepChartShowsTheNightsFromParseByDayAndOneByOne() throws Exception {
		String email = account("Gus", TOUCH);
		sleep(email, 0, 450);
		sleep(email, 1, 390);
		signIn(email);
		await("the tiles", () -> tiles().size() == 9);
		tap(tile("Sleep tile"));
		LocalDate today = LocalDate.now();
		await("last night's sleep", () -> picked(today, "7h 30m"));

		click(R.id.calendarButton);
		PopupWindow menu = shadowOf(host.app).getLatestPopupWindow();
		assertTrue("the day or week menu", menu.isShowing());
		menu.getContentView().findViewById(R.id.day).performClick();
		host.run();
		await("last night, its hours", () -> picked(today, "7h 30m") && texts().contains("11:30 PM – 7:00 AM"));
		click(R.id.previous_night);
		await("the night before", () -> picked(today.minusDays(1), "6h 30m") && texts().contains("12:30 AM – 7:00 AM"));
	}
}
