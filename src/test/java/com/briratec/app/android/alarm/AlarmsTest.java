/*
 * Drives the alarm screens end to end against the test server and checks what reaches the server
 * and the band. The first test builds an alarm in the editor, reads it back through get_alarms and
 * saves it to a band that was never linked. The other two share deleteSwimOfTwoPulledAlarms, which
 * seeds two alarms on the server, signs in, optionally links the band and deletes one of them.
 * After that deletion the tests diverge: one checks the push to the server and the warning on
 * leaving, the other hands the remaining alarms to the band and answers for it.
 */
package com.briratec.app.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TimePicker;

import com.briratec.app.HostTest;
import com.briratec.app.android.R;
import com.briratec.host.Band;
import com.briratec.host.ShadowPeripheralManagerWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AlarmsTest extends HostTest {

	@Test
	public void anAlarmSetOnThePhoneGoesToTheServerAndSavingToTheBandReportsItDisconnected() throws Exception {
		Phone alma = phone("Alma").band(Band.NAME);
		signIn(alma.email);
		menu(text(R.string.pair_device));
		click(R.id.alarms_row);
		await("the alarms list", () -> shows(R.id.add_alarm));
		click(R.id.add_alarm);
		await("the alarm editor", () -> shows(R.id.time_picker));
		TimePicker picker = (TimePicker) view(R.id.time_picker);
		picker.setCurrentHour(6);
		picker.setCurrentMinute(45);
		((ViewGroup) view(R.id.days)).getChildAt(Alarm.DayOfWeek.MONDAY.ordinal()).performClick();
		type(R.id.message, "Time to run");
		click(R.id.saveButton);
		await("the alarm in the list", () -> shows(R.id.add_alarm) && texts().contains("Time to run"));
		// A one-element array lets the lambda keep the last body it fetched, since a lambda may
		// only capture effectively final locals; the matching body is then parsed without another
		// request.
		String[] saved = new String[1];
		await("the alarm on the server", () -> (saved[0] = alma.get("get_alarms")).contains("Time to run"));
		// Only the first entry of the Alarms array is read, so the checks assume the new alarm is
		// listed first.
		JSONObject alarm = new JSONObject(saved[0]).getJSONArray("Alarms").getJSONObject(0);
		assertEquals(6, alarm.getInt("alarmHour"));
		assertEquals(45, alarm.getInt("alarmMinute"));
		assertEquals("[false,true,false,false,false,false,false]", alarm.getJSONArray("repeatDaysOfWeek").toString());

		// The band was only named, never linked, so saving to it is answered with the disconnected
		// message.
		click(R.id.save);
		await("the band's answer", () -> says(R.string.alarm_disconnected));
	}

	@Test
	public void alarmsFromTheServerArePulledAtSignInAndADeletionIsPushed() throws Exception {
		Phone alba = phone("Alba").band(Band.NAME);
		deleteSwimOfTwoPulledAlarms(alba, false);
		// The app must push the deletion on its own, so this polls until Swim is gone while
		// Stretch stays.
		await("the deletion on the server", () -> !alba.get("get_alarms").contains("Swim"));
		assertTrue(alba.get("get_alarms").contains("Stretch"));

		// The deleted alarm waits for the band; leaving warns that it is not saved there.
		await("the list", () -> shows(R.id.add_alarm) && says(R.string.alarm_deleted));
		// Going back with a deletion not yet written to the band raises the unsaved warning, and
		// its negative button leaves for the device options anyway.
		host.back();
		assertTrue(says(R.string.unsaved_alarms_warning));
		clickInDialog(R.id.negative_button);
		await("the device options", () -> shows(R.id.alarms_row));
	}

	@Test
	public void aLinkedBandIsGivenTheAlarmsLeftAfterADeletionAndItsAnswerMarksThemSaved() throws Exception {
		deleteSwimOfTwoPulledAlarms(phone("Alva").band(Band.NAME), true);
		await("the list", () -> shows(R.id.add_alarm) && says(R.string.alarm_deleted));

		click(R.id.save);
		// The shadow's alarms field stays null until the app hands a set to the band, so its
		// becoming non-null marks the hand-off.
		await("the alarms handed to the band", () -> ShadowPeripheralManagerWrapper.alarms != null);
		assertEquals(1, ShadowPeripheralManagerWrapper.alarms.length);
		assertEquals("Stretch", ShadowPeripheralManagerWrapper.alarms[0].getMessage());
		// Plays the band's answer: success true with an empty id array, which is what marks the
		// list saved.
		nativeReports("didSaveAlarmsToPeripheral", true, new long[0]);
		await("the saved message", () -> text(R.string.VIBRATING_ALARM_ALARMS_SAVED).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		await("the deleted row gone", () -> !says(R.string.alarm_deleted) && texts().contains("Stretch"));
		host.back();
		// Once the band has confirmed, leaving no longer warns.
		assertFalse(says(R.string.unsaved_alarms_warning));
	}

	/** Signs in to an account with the alarms Swim and Stretch on the server (its band linked, if so) and deletes Swim. */
	private void deleteSwimOfTwoPulledAlarms(Phone phone, boolean linked) throws Exception {
		phone.post("post_alarms", "{\"AlarmVersion\":[\"1\"],\"Alarms\":[" + alarm(7, "Swim") + "," + alarm(8, "Stretch") + "]}");
		signIn(phone.email);
		if (linked) {
			// Linking waits for a GATT connection to the band's device before bandRegistered
			// completes the registration.
			await("the band to be linked", () -> !shadowOf(host.band.device).getBluetoothGatts().isEmpty());
			bandRegistered();
		}
		menu(text(R.string.pair_device));
		click(R.id.alarms_row);
		await("the pulled alarms", () -> texts().contains("Swim") && texts().contains("Stretch"));
		clickText("Swim");
		await("the alarm editor", () -> shows(R.id.delete));
		click(R.id.delete);
	}

	/**
	 * Builds one alarm's JSON at minute 30, active, with the first and last repeat days set; for
	 * example alarm(7, "Swim") gives alarmHour 7, alarmMessage Swim.
	 */
	private static String alarm(int hour, String message) {
		return "{\"alarmHour\":" + hour + ",\"alarmMinute\":30,\"alarmMessage\":\"" + message
				+ "\",\"isAlarmActive\":true,\"nextAlarmEpoch\":0,\"repeatDaysOfWeek\":[true,false,false,false,false,false,true]}";
	}
}
