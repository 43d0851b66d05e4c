/*
 * Base for the settings tests: it finds a settings row by its header text and reads the value
 * shown in it.
 */
package com.briratec.app.android.settings;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.briratec.app.HostTest;
import com.briratec.app.android.R;

/** Reads the settings screens' rows. */
abstract class SettingsHostTest extends HostTest {
	/** The settings row with the given header. */
	protected View row(String header) {
		// The header may be anywhere in the top activity's window; its parent view is taken as the
		// whole row.
		View v = find(host.top().getWindow().getDecorView(), header);
		assertNotNull("no row " + header, v);
		return (View) v.getParent();
	}

	/**
	 * The row's detail_text view shows the setting's current value.
	 */
	protected String detail(String header) {
		return ((TextView) row(header).findViewById(R.id.detail_text)).getText().toString();
	}
}
