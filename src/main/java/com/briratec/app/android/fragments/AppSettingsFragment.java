/*
 * Builds the app settings list with a version entry and a rate entry once the activity exists, and
 * keeps the serialized "user" argument in a field.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;

import com.briratec.app.model.User;

public class AppSettingsFragment extends SettingsFragment {
	public final static String FRAGMENT_TAG = "fragment_APP_SETTINGS";
	private User me;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		me = (User) getArguments().getSerializable("user");
		populateList();
	}

	private void populateList() {
		addView(makeVersionEntry());
		addView(makeRateEntry());
	}
}
