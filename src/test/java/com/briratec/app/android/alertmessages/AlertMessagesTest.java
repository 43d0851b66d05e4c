package com.briratec.app.android.alertmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.AsyncTask;

import com.briratec.app.HostTest;
import com.briratec.app.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AlertMessagesTest extends HostTest {
	private static final String TEXT = "Walk 20,000 steps this weekend and earn extra gems.";

	@Test
	public void aGlobalAlertMessageIsShownOnceAsADialog() throws Exception {
		signIn(account("Ada"));
		await("the alert message", () -> texts().contains("Weekend challenge\n" + TEXT));
		clickText(text(R.string.dialog_ok));
		assertFalse(texts().contains(TEXT));

		// Opened again, the app pulls the message again but does not show it again.
		host.launch();
		await("the message pulled again", () -> ShadowLog.getLogsForTag("BackgroundService").stream()
				.filter(log -> log.msg.equals("fetched global messages")).count() == 2);
		host.run();
		// Background tasks run one after another: once this one is done, the app has read its messages.
		boolean[] read = {false};
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				read[0] = true;
			}
		}.execute();
		await("the messages read", () -> read[0]);
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.findViewById(R.id.message) != null && TEXT.equals(((android.widget.TextView) d.findViewById(R.id.message)).getText().toString())).count());
	}
}
