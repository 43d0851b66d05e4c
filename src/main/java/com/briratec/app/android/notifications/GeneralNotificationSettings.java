package com.briratec.app.android.notifications;

import com.briratec.app.model.database.table.row.Row;

/**
 * Whether the notifications of one app are passed on to the device (toggle state 1) and whether
 * that app is installed on this phone.
 */
public class GeneralNotificationSettings extends Row {
	private String packageId;
	private String appName;
	private int toggleState;
	private boolean locallyInstalled;

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getToggleState() {
		return toggleState;
	}

	public void setToggleState(int toggleState) {
		this.toggleState = toggleState;
	}

	public boolean isLocallyInstalled() {
		return locallyInstalled;
	}

	public void setLocallyInstalled(boolean locallyInstalled) {
		this.locallyInstalled = locallyInstalled;
	}
}
