/*
 * Tests the weather alert path from start to end. The switch on the pairing screen is saved to the
 * server. Steps fed to the background service ask for a location from 05:00 on, and a place with
 * no forecast fails. A daily alarm at 05:00 clears the day's flags, and a later location gives an
 * alert text that waits for the band's next connection. The 05:00 rule follows the phone's clock,
 * so the expected outcome of some steps depends on the hour the test runs.
 */
package com.briratec.app.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;

import com.briratec.app.HostTest;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.receivers.WeatherAlertAlarmReceiver;
import com.briratec.app.model.ActivityData;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.host.Band;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZonedDateTime;

public class WeatherTest extends HostTest {

	@Test
	public void weatherAlertsGiveTheBandTheForecastForThePhonesPlaceAndAreReArmedAt5AfterAFailedForecast() throws Exception {
		Phone wanda = phone("Wanda").band(Band.NAME);
		LocationManager locations = (LocationManager) host.app.getSystemService(LocationManager.class);
		// GPS is enabled so that the service's location request can be registered.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		BriratecMainActivity main = signIn(wanda.email);
		menu(text(R.string.pair_device));
		click(R.id.weather_switch);
		await("the setting on the server", () -> wanda.get("get_device_settings").contains("\"weather_alerts_on\":true"));

		// The service asks for the phone's place once the band counts 100 more steps, from 05:00 on (the phone's
		// clock); the steps come as the test screen sends them. A place with no forecast fails the request.
		boolean morning = LocalTime.now().getHour() >= 5;
		steps(main, 900);
		assertEquals(morning, !shadowOf(locations).getLocationUpdateListeners().isEmpty());
		if (morning) {
			// The failed request shows only as an error line in the BackgroundService log.
			shadowOf(locations).simulateLocation(place(0, 0));
			await("the forecast's refusal", () -> ShadowLog.getLogsForTag("BackgroundService").stream().anyMatch(l -> "Weather Underground error".equals(l.msg)));
		}

		// At 05:00 the day's alert, once sent, is armed again.
		SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(main);
		// The flags are set as they are after a day's alert was sent, so the reset can be seen to
		// flip both.
		prefs.edit().putBoolean("check_weather_steps", false).putBoolean("weather_alert_sent", true).commit();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm reset = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// The last scheduled alarm whose PendingIntent targets WeatherAlertAlarmReceiver is
			// taken as the reset.
			if (WeatherAlertAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) reset = alarm;
		}
		ZonedDateTime now = ZonedDateTime.now();
		// The trigger is the next local 05:00, which is today before 5 and tomorrow otherwise; at
		// 14:30, for example, it is 05:00 the next day. The alarm then repeats every day.
		assertEquals(now.plusDays(now.getHour() < 5 ? 0 : 1).toLocalDate().atTime(5, 0).atZone(now.getZone()).toInstant().toEpochMilli(), reset.triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_DAY, reset.interval);
		// Moves the host's clock exactly to the trigger time so that the alarm fires.
		host.advance(Duration.ofMillis(reset.triggerAtTime - host.now()));
		assertTrue(prefs.getBoolean("check_weather_steps", false));
		assertFalse(prefs.getBoolean("weather_alert_sent", true));

		// After the reset the next 100 steps ask again; before 05:00 the test screen asks.
		steps(main, 1800);
		assertEquals(morning, !shadowOf(locations).getLocationUpdateListeners().isEmpty());
		if (!morning) {
			Message forecast = Message.obtain();
			forecast.what = 1401;
			main.sendMessageToBackgroundService(forecast);
			host.run();
		}
		// This place has a forecast, so the request succeeds this time.
		shadowOf(locations).simulateLocation(place(41.88, -87.63));
		// The band stand-in is not connected, so the text waits for the band's next connection.
		await("the alert text", () -> prefs.getString("weather_alert_text", null) != null);
		// The text gives the condition, the high and the low in Celsius, and the chance of rain.
		assertEquals("Snow, high -2°C, low -8°C, 90% chance of rain", prefs.getString("weather_alert_text", null));
		// This flag asks for a notification when the band next connects.
		assertTrue(prefs.getBoolean("weather_alert_add_notification_on_connect", false));
	}

	private void steps(BriratecMainActivity main, int steps) {
		Bundle data = new Bundle();
		data.putSerializable("activityData", new ActivityData(steps, 0, 0, steps * 1.90, steps * 0.000473, steps * 0.0001));
		Message message = Message.obtain();
		message.what = 1029;
		message.setData(data);
		main.sendMessageToBackgroundService(message);
		// Running the host lets the service handle the message before the test looks at the
		// listeners.
		host.run();
	}

	private static Location place(double latitude, double longitude) {
		// A GPS fix at the given coordinates, to be handed to simulateLocation.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
