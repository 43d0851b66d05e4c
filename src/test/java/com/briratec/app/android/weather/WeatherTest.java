package com.briratec.app.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;

import com.briratec.app.HostTest;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.receivers.WeatherAlertAlarmReceiver;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.host.Band;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.time.ZonedDateTime;

public class WeatherTest extends HostTest {

	@Test
	public void weatherAlertsGiveTheBandTheForecastForThePhonesPlaceAndAreReArmedAt5() throws Exception {
		Phone wanda = phone("Wanda").band(Band.NAME);
		LocationManager locations = (LocationManager) host.app.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		BriratecMainActivity main = signIn(wanda.email);
		menu(text(R.string.pair_device));
		click(R.id.weather_switch);
		await("the setting on the server", () -> wanda.get("get_device_settings").contains("\"weather_alerts_on\":true"));

		// The service asks for the forecast once the band reports 100 steps; the band stand-in reports
		// none, so the request comes as the test screen sends it.
		Message forecast = Message.obtain();
		forecast.what = 1401;
		main.sendMessageToBackgroundService(forecast);
		host.run();
		Location chicago = new Location(LocationManager.GPS_PROVIDER);
		chicago.setLatitude(41.88);
		chicago.setLongitude(-87.63);
		shadowOf(locations).simulateLocation(chicago);
		// The band stand-in is not connected, so the text waits for the band's next connection.
		SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(main);
		await("the alert text", () -> prefs.getString("weather_alert_text", null) != null);
		assertEquals("Snow, high -2°C, low -8°C, 90% chance of rain", prefs.getString("weather_alert_text", null));
		assertTrue(prefs.getBoolean("weather_alert_add_notification_on_connect", false));

		// At 05:00 the day's alert, once sent, is armed again.
		prefs.edit().putBoolean("check_weather_steps", false).putBoolean("weather_alert_sent", true).commit();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm reset = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (WeatherAlertAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) reset = alarm;
		}
		ZonedDateTime now = ZonedDateTime.now();
		assertEquals(now.plusDays(now.getHour() < 5 ? 0 : 1).toLocalDate().atTime(5, 0).atZone(now.getZone()).toInstant().toEpochMilli(), reset.triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_DAY, reset.interval);
		host.advance(Duration.ofMillis(reset.triggerAtTime - host.now()));
		assertTrue(prefs.getBoolean("check_weather_steps", false));
		assertFalse(prefs.getBoolean("weather_alert_sent", true));
	}
}
