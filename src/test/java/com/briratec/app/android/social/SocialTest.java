package com.briratec.app.android.social;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.briratec.app.HostTest;
import com.briratec.app.android.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** Friends, leaderboard, profiles and chat: a second account works from another phone, straight against the server. */
public abstract class SocialTest extends HostTest {

	/** A day's activity, as the band would have synced it. */
	static void walk(Phone phone, LocalDate day, int steps) {
		phone.post("post_activity_GAE", "{\"activityData\":[{\"activityDate\":\"" + day + "\",\"walkCount\":" + steps
				+ ",\"calories\":" + steps / 20 + ",\"distance\":" + steps * 0.0008 + ",\"activitySeconds\":" + steps / 2 + "}]}");
	}

	static void ask(Phone phone, Phone friend) {
		phone.post("post_friends_request", "{\"userIds\":[" + friend.id + "]}");
	}

	/** Two new accounts that are friends, the first with the given steps today. */
	protected static Phone[] friends(String first, int steps, String second) throws Exception {
		Phone a = phone(first), b = phone(second);
		walk(a, LocalDate.now(), steps);
		ask(a, b);
		b.post("post_friends_action", "{\"action\":\"ACCEPT\",\"userId\":" + a.id + "}");
		return new Phone[] {a, b};
	}

	/** Signs in through the app and closes the messages it shows first, as a user would. */
	protected void home(String email) {
		signIn(email);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View ok = d.isShowing() ? d.findViewById(R.id.positive_button) : null;
			if (ok != null) ok.performClick();
		}
		host.run();
	}

	/** The list of the screen's content (the menu has one too). */
	protected ListView list() {
		return (ListView) fragment().getView().findViewById(android.R.id.list);
	}

	/** The index of the shown row of the list that shows the text, or -1. */
	protected int row(String text) {
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) return i;
		}
		return -1;
	}

	/** Taps the row that shows the text, or (id not 0) the view with that id in it. */
	protected void clickInRow(String text, int id) {
		int i = row(text);
		assertTrue("no row " + text + ":\n" + texts(), i >= 0);
		ListView list = list();
		View v = list.getChildAt(i);
		int position = list.getFirstVisiblePosition() + i;
		if (id != 0) v.findViewById(id).performClick();
		else if (v.hasOnClickListeners()) v.performClick();
		else list.performItemClick(v, position, list.getItemIdAtPosition(position));
		host.run();
	}
}
