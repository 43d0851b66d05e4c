/*
 * Stores alarms in the Alarm table and provides static helpers that open the shared database, run
 * one query or write, and map rows back to Alarm objects. Rows are read by column position but
 * written by column name, so createFromRow and getContentValues must stay in step with the fields
 * array. Each write runs in a transaction that commits only once setTransactionSuccessful is
 * reached, so a thrown error rolls it back. A row flagged deleted drops out of getAlarmsToShow
 * once it is synced to the device, and clean removes it once it is also synced to the server. The
 * InBackground variants run the same writes on an AsyncTask.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.briratec.app.android.alarm.Alarm;
import com.briratec.app.model.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class AlarmTable extends DatabaseTable<Alarm> {

    /**
     * Reads by position: column 0 becomes the id, then the remaining columns in the order of the
     * fields array, so adding, removing or reordering a field means changing this sequence too.
     * The cursor must already sit on a row.
     */
    @Override
    public Alarm createFromRow(Cursor cursor) {
        Alarm alarm = new Alarm();

        int i = 0;
        alarm.setId(getLong(cursor, i++));
        alarm.setHour(getInt(cursor, i++));
        alarm.setMinute(getInt(cursor, i++));
        alarm.setOn(getBoolean(cursor, i++));
        alarm.setRepeatingDays(getBooleanArray(cursor, i++));
        alarm.setMessage(getString(cursor, i++));
        alarm.setSyncedToServer(getBoolean(cursor, i++));
        alarm.setSyncedToDevice(getBoolean(cursor, i++));
        alarm.setDeleted(getBoolean(cursor, i++));
        alarm.setIndex(getInt(cursor, i++));
        alarm.setEpoch(getLong(cursor, i++));

        return alarm;
    }

    @Override
    public long insertIntoTable(SQLiteDatabase db, Alarm alarm) {
        return db.insert(getTableName(), null, getContentValues(alarm));
    }

    /**
     * Covers every column except the id, so it serves both inserts and full updates. SQLite stores
     * booleans as 1 or 0, and convertBooleanArray turns the repeating days into the TEXT column's
     * value.
     */
    private static ContentValues getContentValues(Alarm alarm) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(HOUR, alarm.getHour());
        contentValues.put(MINUTE, alarm.getMinute());
        contentValues.put(ON, alarm.isOn());
        contentValues.put(REPEATING_DAYS, convertBooleanArray(alarm.getRepeatingDays()));
        contentValues.put(MESSAGE, alarm.getMessage());
        contentValues.put(SYNCED_TO_SERVER, alarm.isSyncedToServer());
        contentValues.put(SYNCED_TO_DEVICE, alarm.isSyncedToDevice());
        contentValues.put(DELETED, alarm.isDeleted());
        contentValues.put(INDEX, alarm.getIndex());
        contentValues.put(EPOCH, alarm.getEpoch());
        return contentValues;
    }

    private static AlarmTable instance;
    /**
     * Lazily creates the one table object shared by DatabaseHelper and the static methods here.
     */
    public static AlarmTable getInstance() {
        if (instance == null) {
            instance = new AlarmTable();
        }
        return instance;
    }

    public AlarmTable() {
        super("Alarm", fields);
    }

    /**
     * Returns every row, deleted ones included, in whatever order SQLite yields since no ORDER BY
     * is given; an empty table gives an empty list.
     */
    public static List<Alarm> getAllAlarms(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(AlarmTable.getInstance().getTableName(), null, null, null, null, null, null);
        List<Alarm> alarms = new ArrayList<>();

        for (int i = 0; i < cursor.getCount(); ++i) {
            cursor.moveToPosition(i);

            Alarm a = AlarmTable.getInstance().createFromRow(cursor);
            alarms.add(a);
        }


        cursor.close();
        return alarms;
    }

     /**
     * This is different from getting all alarms, because we don't return alarms that have previously been deleted
      * and successfully synced to the device. These aren't needed.
     */
    public static List<Alarm> getAlarmsToShow(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

        // A row is left out only when both flags are true. For example, deleted=1 with
        // synced_to_device=1 is hidden, while deleted=1 with synced_to_device=0 is still returned.
        String selection = DELETED + "=? OR " + SYNCED_TO_DEVICE + "=?";
        String[] selectionArgs = new String[] { DatabaseTable.getFalseString(), DatabaseTable.getFalseString() };

        Cursor cursor = db.query(AlarmTable.getInstance().getTableName(), null, selection, selectionArgs, null, null, null);
        List<Alarm> alarms = new ArrayList<>();

        for (int i = 0; i < cursor.getCount(); ++i) {
            cursor.moveToPosition(i);

            Alarm a = AlarmTable.getInstance().createFromRow(cursor);
            alarms.add(a);
        }


        cursor.close();
        return alarms;
    }

    public static void addNewAlarm(Context context, Alarm alarm) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            // Writes the generated id back into the passed Alarm so that later updates and
            // deletes, which match on _ID, find this row; a failed insert leaves the id at -1.
            long id = AlarmTable.getInstance().insertIntoTable(db, alarm);
            alarm.setId(id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void updateAlarm(Context context, Alarm alarm) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues contentValues = getContentValues(alarm);
            // Overwrites every column of the row whose _ID equals alarm.getId(); if no row has
            // that id, nothing changes and no error is raised.
            db.update(AlarmTable.getInstance().getTableName(), contentValues, BaseColumns._ID + "=?", new String[]{String.valueOf(alarm.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes only synced_to_server, taking whatever value the Alarm holds, so the flag must be set
     * on the object first; other columns keep their stored values.
     */
    public static void setAlarmSyncedToServer(Context context, Alarm alarm) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SYNCED_TO_SERVER, alarm.isSyncedToServer());
        updateAlarmWithContentValues(context, alarm, contentValues);
    }

    public static void setAlarmSyncedToDevice(Context context, Alarm alarm) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SYNCED_TO_DEVICE, alarm.isSyncedToDevice());
        updateAlarmWithContentValues(context, alarm, contentValues);
    }

    /**
     * Writes only turned_on and epoch from the Alarm and leaves the other columns as stored.
     */
    public static void setAlarmAndEpoch(Context context, Alarm alarm) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ON, alarm.isOn());
        contentValues.put(EPOCH, alarm.getEpoch());
        updateAlarmWithContentValues(context, alarm, contentValues);
    }

    /**
     * Shared by the single-purpose setters: a partial update keyed on _ID inside its own
     * transaction.
     */
    private static void updateAlarmWithContentValues(Context context, Alarm alarm, ContentValues contentValues) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            db.update(AlarmTable.getInstance().getTableName(), contentValues, BaseColumns._ID + "=?", new String[]{String.valueOf(alarm.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the row outright, whatever its deleted or sync flags say.
     */
    public static void deleteAlarm(Context context, Alarm alarm) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete(AlarmTable.getInstance().getTableName(), BaseColumns._ID + "=?",
                    new String[]{String.valueOf(alarm.getId())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void clean(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            // Compares against "1", the stored form of true, so only rows with all three flags
            // true are removed. For example, a row that is deleted and synced to the device but
            // not yet to the server is kept.
            String trueCheck = String.valueOf(1);
            String selection = DELETED + "=? AND " + SYNCED_TO_DEVICE + "=? AND " + SYNCED_TO_SERVER + "=?";
            String[] selectionArgs = new String[] {trueCheck,trueCheck,trueCheck};
            db.delete(AlarmTable.getInstance().getTableName(), selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when at least one row, deleted ones included, has synced_to_server equal to 0.
     */
    public static boolean needsSyncToServer(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(AlarmTable.getInstance().getTableName(), null, SYNCED_TO_SERVER + "=?", new String[]{String.valueOf(0)}, null, null, null);
        boolean need = cursor.getCount() > 0;
        cursor.close();
        return need;
    }

    /**
     * Empties the table in one transaction but keeps the table and its schema.
     */
    public static void removeAllAlarms(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete(AlarmTable.getInstance().getTableName(), null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when at least one row, deleted ones included, has synced_to_device equal to 0.
     */
    public static boolean needsSyncToDevice(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(AlarmTable.getInstance().getTableName(), null,
                SYNCED_TO_DEVICE + "=?", new String[]{String.valueOf(0)}, null, null, null);
        boolean need = cursor.getCount() > 0;
        cursor.close();
        return need;
    }

    /**
     * Returns at once and runs updateAlarm on an AsyncTask thread; nothing reports completion or
     * failure, so a read made right after may still see the old values.
     */
    public static void updateAlarmInBackground(final Context context, final Alarm alarm) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AlarmTable.updateAlarm(context, alarm);
                return null;
            }
        }.execute();
    }

    /**
     * Returns at once and runs deleteAlarm on an AsyncTask thread, with no completion or error
     * reported back.
     */
    public static void deleteAlarmInBackground(final Context context, final Alarm alarm) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AlarmTable.deleteAlarm(context, alarm);
                return null;
            }
        }.execute();
    }

    /**
     * Returns at once and runs setAlarmAndEpoch on an AsyncTask thread, with no completion or
     * error reported back.
     */
    public static void setEpochAndOnInBackground(final Context context, final Alarm alarm) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AlarmTable.setAlarmAndEpoch(context, alarm);
                return null;
            }
        }.execute();
    }

    /**
     * Returns at once and runs clean on an AsyncTask thread, with no completion or error reported
     * back.
     */
    public static void cleanInBackground(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AlarmTable.clean(context);
                return null;
            }
        }.execute();
    }

    /**
     * Returns at once and runs removeAllAlarms on an AsyncTask thread, with no completion or error
     * reported back.
     */
    public static void removeAllAlarmsInBackground(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AlarmTable.removeAllAlarms(context);
                return null;
            }
        }.execute();
    }

    public static final String INDEX = "_index";
    public static final String HOUR = "hour";
    public static final String MINUTE = "minute";
    public static final String ON = "turned_on";
    public static final String REPEATING_DAYS = "repeating_days";
    public static final String MESSAGE = "message";
    public static final String SYNCED_TO_SERVER = "synced_to_server";
    public static final String SYNCED_TO_DEVICE = "synced_to_device";
    public static final String DELETED = "deleted";
    public static final String EPOCH = "epoch";

    /**
     * Column definitions in the order createFromRow reads them after the id. The flags, hour,
     * minute and epoch default to 0, while repeating_days, message and _index have no default and
     * can be null.
     */
    private static final String[] fields = {
            makeField(HOUR, "INTEGER") + " DEFAULT 0",
            makeField(MINUTE, "INTEGER") + " DEFAULT 0",
            makeField(ON, "INTEGER") + " DEFAULT 0",
            makeField(REPEATING_DAYS, "TEXT"),
            makeField(MESSAGE, "TEXT"),
            makeField(SYNCED_TO_SERVER, "INTEGER") + " DEFAULT 0",
            makeField(SYNCED_TO_DEVICE, "INTEGER") + " DEFAULT 0",
            makeField(DELETED, "INTEGER") + " DEFAULT 0",
            makeField(INDEX, "INTEGER"),
            makeField(EPOCH, "INTEGER") + " DEFAULT 0"
    };

}
