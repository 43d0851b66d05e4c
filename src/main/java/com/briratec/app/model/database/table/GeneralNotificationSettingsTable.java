/*
 * Stores one row per app package with its name, a toggle state and whether it is installed
 * locally, and exposes static helpers that fetch the shared instance and a database from
 * DatabaseHelper. Writes run inside their own transaction, which commits only when
 * setTransactionSuccessful is reached before endTransaction; reads walk a cursor over every column
 * and map each row through createFromRow. Listings filter on the installed flag or on the toggle
 * state, and single rows are matched by package id, which the schema declares UNIQUE.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briratec.app.android.notifications.GeneralNotificationSettings;
import com.briratec.app.model.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GeneralNotificationSettingsTable extends DatabaseTable<GeneralNotificationSettings> {
	private static final String PACKAGE_ID = "package_id",
								APP_NAME = "app_name",
								TOGGLE_STATE = "toggle_state",
								LOCALLY_INSTALLED = "locally_installed";
	/**
	 * Created lazily by getInstance on first use and then reused by every static helper.
	 */
	private static GeneralNotificationSettingsTable instance = null;
	private static final String[] fields = {
			makeField(PACKAGE_ID, TEXT) + " UNIQUE",
			makeField(APP_NAME, TEXT),
			makeField(TOGGLE_STATE, INTEGER),
			makeField(LOCALLY_INSTALLED, INTEGER)
	};
	/**
	 * Only the value 1 counts as true when reading back; see convertIntToBoolean.
	 */
	private static final int TRUE = 1, FALSE = 0;

	public GeneralNotificationSettingsTable() {
		super("GeneralNotificationSettings", fields);
	}
	
	public static GeneralNotificationSettingsTable getInstance() {
		if (instance == null) {
			instance = new GeneralNotificationSettingsTable();
		}
		return instance;
	}
	
	@Override
	public GeneralNotificationSettings createFromRow(Cursor cursor) {
		GeneralNotificationSettings retValue = new GeneralNotificationSettings();
		int i = 1;
		retValue.setPackageId(getString(cursor, i++));
		retValue.setAppName(this.getString(cursor, i++));
		retValue.setToggleState(this.getInt(cursor, i++));
		final boolean locallyInstalled = convertIntToBoolean(this.getInt(cursor, i++));
		retValue.setLocallyInstalled(locallyInstalled);
		return retValue;
	}

	@Override
	public long insertIntoTable(SQLiteDatabase db, GeneralNotificationSettings row) {
		// SQLiteDatabase.insert returns -1 instead of throwing on failure, such as a duplicate
		// package_id breaking the UNIQUE rule.
		return db.insert(this.getTableName(), null, getContentValues(row));
	}
	public static void clearAll(Context context) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			// A null where clause deletes every row of the table.
			db.delete(GeneralNotificationSettingsTable.getInstance().getTableName(), null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public static void addGeneralNotificationSettings(Context context, GeneralNotificationSettings newNotification) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			GeneralNotificationSettingsTable.getInstance().insertIntoTable(db, newNotification);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
	}
	/**
	 * When a row for the package exists, only its installed flag is set to true; the app name and
	 * toggle state in newNotification are not written.
	 */
	public static void addOrUpdateGeneralNotificationSettings(Context context, GeneralNotificationSettings newNotification) {
		final GeneralNotificationSettings existingSetting = GeneralNotificationSettingsTable.getSettingsFromPackageId(context, newNotification.getPackageId());
		if (existingSetting == null) {
			addGeneralNotificationSettings(context, newNotification);
		} else {
			setLocallyInstalled(context, newNotification.getPackageId(), true);
		}
	}
	public static void addGeneralNotificationSettingsList(Context context, List<GeneralNotificationSettings> gnsList) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			// All inserts share one transaction; a failed insert returns -1 rather than throwing,
			// so the other rows still commit.
			for (GeneralNotificationSettings curGns : gnsList) {
				GeneralNotificationSettingsTable.getInstance().insertIntoTable(db, curGns);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public static ArrayList<GeneralNotificationSettings> getSortedGeneralNotificationSettings(Context context) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final ArrayList<GeneralNotificationSettings> retValue = new ArrayList<GeneralNotificationSettings>();
		// Keeps only rows whose installed flag is 1 and orders them by app_name.
		final Cursor notificationCursor = db.query(
				GeneralNotificationSettingsTable.getInstance().getTableName(),
				null,
				LOCALLY_INSTALLED + "=?",
				new String[] { Integer.toString(TRUE) },
				null,
				null,
				APP_NAME);
		for (int i = 0; i < notificationCursor.getCount(); i++) {
			notificationCursor.moveToPosition(i);
			retValue.add(GeneralNotificationSettingsTable.getInstance().createFromRow(notificationCursor));
		}
		notificationCursor.close();
		return retValue;
	}
	public static ArrayList<GeneralNotificationSettings> getEnabledGeneralNotificationSettings(Context context) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final ArrayList<GeneralNotificationSettings> retValue = new ArrayList<GeneralNotificationSettings>();
		// Matches toggle_state equal to 1 only, with no installed-flag filter and no ordering.
		final Cursor notificationCursor = db.query(GeneralNotificationSettingsTable.getInstance().getTableName(), null,
				TOGGLE_STATE + "=?", new String[] { Integer.toString(TRUE) }, null, null, null);
		for (int i = 0; i < notificationCursor.getCount(); i++) {
			notificationCursor.moveToPosition(i);
			retValue.add(GeneralNotificationSettingsTable.getInstance().createFromRow(notificationCursor));
		}
		notificationCursor.close();
		return retValue;
	}
	public static void updateGeneralNotificationSettingsCollection(Context context, Collection<GeneralNotificationSettings> notificationList) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			for (GeneralNotificationSettings curSetting : notificationList) {
				// Each setting overwrites every column of the row with the same package id; a
				// package with no row is left untouched, since the update matches nothing.
				db.update(GeneralNotificationSettingsTable.getInstance().getTableName(),
						getContentValues(curSetting),
						PACKAGE_ID + "=?",
						new String[] { curSetting.getPackageId() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public static void updateGeneralNotificationSettings(Context context, GeneralNotificationSettings GeneralNotificationSettings) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			db.update(GeneralNotificationSettingsTable.getInstance().getTableName(),
					getContentValues(GeneralNotificationSettings),
					PACKAGE_ID + "=?",
					new String[] { GeneralNotificationSettings.getPackageId() });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	public static GeneralNotificationSettings getSettingsFromPackageId(Context context, String packageId) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		GeneralNotificationSettings retValue = null;
		final Cursor notificationCursor = db.query(GeneralNotificationSettingsTable.getInstance().getTableName(), null,
			PACKAGE_ID + "=?", new String[] { packageId }, null, null, null);
		// Returns null when no row matches; because package_id is UNIQUE, at most one row is
		// expected.
		if (notificationCursor.getCount() > 0) {
			notificationCursor.moveToFirst();
			retValue = GeneralNotificationSettingsTable.getInstance().createFromRow(notificationCursor);
		}
		notificationCursor.close();
		return retValue;
	}
	public static void setLocallyInstalled(Context context, String packageId, boolean locallyInstalled) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final ContentValues cv = new ContentValues();
		cv.put(LOCALLY_INSTALLED, convertBooleanToInt(locallyInstalled));
		try {
			db.beginTransaction();
			// Changes only the locally_installed column and leaves the other columns as they are.
			db.update(GeneralNotificationSettingsTable.getInstance().getTableName(), cv, PACKAGE_ID + "=?", new String[] { packageId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	private static ContentValues getContentValues(GeneralNotificationSettings generalNotificationSettings) {
		final ContentValues cv = new ContentValues();
		cv.put(PACKAGE_ID, generalNotificationSettings.getPackageId());
		cv.put(APP_NAME, generalNotificationSettings.getAppName());
		cv.put(TOGGLE_STATE, generalNotificationSettings.getToggleState());
		cv.put(LOCALLY_INSTALLED, convertBooleanToInt(generalNotificationSettings.isLocallyInstalled()));
		return cv;
	}
	private static int convertBooleanToInt(boolean booleanValue) {
		return (booleanValue ? TRUE : FALSE);
	}
	/**
	 * Strict comparison: 1 gives true, while 0, 2 or any other value gives false.
	 */
	private static boolean convertIntToBoolean(int intValue) {
		return (intValue == TRUE);
	}
}
