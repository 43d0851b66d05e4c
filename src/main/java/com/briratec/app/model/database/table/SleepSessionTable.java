/*
 * Stores each user's sleep sessions in a SQLite table and converts between its rows and
 * SleepSessionRow objects. insertBriratecSleepLogs imports device sleep logs and their per-minute
 * grains inside one transaction. Every session carries two separate progress states, parse state
 * and AN state; the static helpers query rows by user and state, and update rows by _id. A lazily
 * created singleton supplies the table name and row mapping to all the static helpers.
 * createFromRow reads columns by position, so the order of the field list is part of the contract.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.row.SleepSessionRow;
import com.briratec.app.util.DateUtil;
import com.briratec.sdk.BriratecSleepActivityLog;
import com.briratec.sdk.BriratecSleepInfo;

public class SleepSessionTable extends DatabaseTable<SleepSessionRow> {

    /**
     * Created on first use by getInstance. Every static helper goes through it for getTableName
     * and createFromRow.
     */
    private static SleepSessionTable instance;

    public static final String USER_ID = "user_id";
    public static final String TOTAL_MINUTES = "total_minutes";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    /**
     * Holds the per-type minute counts from SleepSessionRow.getTypeMin, stored as JSON array text.
     * It is read back with makeIntArrayFromJSONArrayString.
     */
    public static final String JSON_ARRAY_TYPE_MIN = "type_min";
    public static final String PARSE_STATE = "parse_state";
    public static final String AN_STATE = "an_state";

    /**
     * These columns follow _id in this order, and createFromRow depends on it. end_time and
     * type_min are the only columns without NOT NULL, and end_time falls back to 0 when no value
     * is given.
     */
    private static final String[] fields = new String[]{
            makeField(USER_ID, "TEXT") + " NOT NULL",
            makeField(TOTAL_MINUTES, "INTEGER") + " NOT NULL",
            makeField(START_TIME, "INTEGER") + " NOT NULL",
            makeField(END_TIME, "INTEGER") + " DEFAULT 0",
            makeField(JSON_ARRAY_TYPE_MIN, "TEXT"),
            makeField(PARSE_STATE, "TEXT") + " NOT NULL",
            makeField(AN_STATE, "TEXT") + " NOT NULL",
    };

    public static SleepSessionTable getInstance() {
        if (instance == null) {
            instance = new SleepSessionTable();
        }
        return instance;
    }

    private SleepSessionTable() {
        super("SleepSession", fields);
    }

    @Override
    public String getCreateTableStatement() {
        // A second row with the same (user_id, start_time) is silently dropped instead of raising
        // an error. insertBriratecSleepLogs relies on this and writes grains only when the insert
        // returns a positive id.
        return "CREATE TABLE " +
                getTableName() +
                "(_id INTEGER PRIMARY KEY" +
                createFields() +
                ", UNIQUE (" + USER_ID + ", " + START_TIME + ") ON CONFLICT IGNORE" +
                ")";
    }

    /**
     * Reads by position and assumes a query with a null column list, which returns _id and then
     * the fields in declared order. Adding or reordering a field means updating this index
     * sequence. The state columns hold the text that insertIntoTable wrote with toString, and
     * valueOf turns that text back into a State.
     */
    @Override
    public SleepSessionRow createFromRow(Cursor cursor) {
        SleepSessionRow sleepSessionRow = new SleepSessionRow();
        int i = 0;
        sleepSessionRow.setId(getLong(cursor, i++));
        sleepSessionRow.setUserId(getString(cursor, i++));
        sleepSessionRow.setTotalMinutes(getInt(cursor, i++));
        sleepSessionRow.setStartTime(getLong(cursor, i++));
        sleepSessionRow.setEndTime(getLong(cursor, i++));
        String jsonArrayString = getString(cursor, i++);
        sleepSessionRow.setTypeMin(makeIntArrayFromJSONArrayString(jsonArrayString));
        sleepSessionRow.setParseState(SleepSessionRow.State.valueOf(getString(cursor, i++)));
        sleepSessionRow.setAnState(SleepSessionRow.State.valueOf(getString(cursor, i)));
        return sleepSessionRow;
    }

    /**
     * _id is left out so SQLite assigns it. The result is SQLiteDatabase.insert's row id, or -1 on
     * error. Both states must be non-null because toString is called on them.
     */
    @Override
    public long insertIntoTable(SQLiteDatabase db, SleepSessionRow sleepSessionRow) {
        ContentValues values = new ContentValues();
        values.put(USER_ID, sleepSessionRow.getUserId());
        values.put(TOTAL_MINUTES, sleepSessionRow.getTotalMinutes());
        values.put(START_TIME, sleepSessionRow.getStartTime());
        values.put(END_TIME, sleepSessionRow.getEndTime());
        values.put(JSON_ARRAY_TYPE_MIN, makeJSONArrayStringFromIntArray(sleepSessionRow.getTypeMin()));
        values.put(PARSE_STATE, sleepSessionRow.getParseState().toString());
        values.put(AN_STATE, sleepSessionRow.getAnState().toString());
        return db.insert(getTableName(), null, values);
    }

    /**
     * Logs with totalMin of zero or less are skipped. Start and end times are stored as
     * Date.getTime milliseconds, and both states start as NOT_POSTED. The whole batch shares one
     * transaction: an exception from any session or grain insert skips setTransactionSuccessful,
     * so endTransaction rolls back every row. For example, three logs where one has 0 minutes and
     * one repeats an earlier start time give one new session with its grains.
     */
    public static void insertBriratecSleepLogs(Context context, BriratecSleepActivityLog[] logs, String userId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            for (BriratecSleepActivityLog log : logs) {
                if (log.getTotalMin() > 0) {
                    SleepSessionRow sleepSessionRow = new SleepSessionRow();
                    sleepSessionRow.setUserId(userId);
                    sleepSessionRow.setTotalMinutes(log.getTotalMin());
                    sleepSessionRow.setStartTime(DateUtil.getUTCDateFromBriratecDateTime(log.getStartTime()).getTime());
                    sleepSessionRow.setEndTime(DateUtil.getUTCDateFromBriratecDateTime(log.getEndTime()).getTime());
                    sleepSessionRow.setTypeMin(log.getTypeMin());
                    sleepSessionRow.setParseState(SleepSessionRow.State.NOT_POSTED);
                    sleepSessionRow.setAnState(SleepSessionRow.State.NOT_POSTED);
                    long sleepSessionId = getInstance().insertIntoTable(db, sleepSessionRow);
                    if (sleepSessionId > 0) {
                        sleepSessionRow.setId(sleepSessionId);
                        BriratecSleepInfo[] sleepInfos = log.getData();
                        // The loop index is passed as the grain's position, so grain 0 is the
                        // first element of log.getData().
                        for(int i = 0; i < sleepInfos.length; i++) {
                            SleepGrainTable.insertSleepGrain(db, sleepInfos[i], sleepSessionId, i);
                        }
                    }
                }
            }
            // Without this call, endTransaction rolls back everything written in the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns full rows for one user in the given parse state. When nothing matches, the result is
     * a zero-length array.
     */
    public static SleepSessionRow[] getSleepSessionRowsWithParseState(Context context, String userId, SleepSessionRow.State parseState) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        String whereClause = USER_ID + "=?" + " AND " + PARSE_STATE + "=?";
        String[] whereArgs = {userId, parseState.toString()};
        Cursor cursor = db.query(getInstance().getTableName(), null, whereClause, whereArgs, null, null, null);
        return getRowsFromCursor(cursor);
    }

    /**
     * Mirrors getSleepSessionRowsWithParseState but filters on AN state instead.
     */
    public static SleepSessionRow[] getSleepSessionRowsWithAnState(Context context, String userId, SleepSessionRow.State anState) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        String whereClause = USER_ID + "=?" + " AND " + AN_STATE + "=?";
        String[] whereArgs = {userId, anState.toString()};
        Cursor cursor = db.query(getInstance().getTableName(), null, whereClause, whereArgs, null, null, null);
        return getRowsFromCursor(cursor);
    }

    /**
     * Returns at once and runs both updates on an AsyncTask thread, so the caller gets no signal
     * when they finish. The two updates run in separate transactions, which means the parse state
     * can change even if the AN state update then fails.
     */
    public static void setSleepDataAsDeletedFromDevice(final Context context, final SleepSessionRow[] sleepSessionRows) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                updateParseState(context, sleepSessionRows, SleepSessionRow.State.DELETED_FROM_DEVICE);
                updateAnState(context, sleepSessionRows, SleepSessionRow.State.DELETED_FROM_DEVICE);
                return null;
            }
        }.execute();
    }

    /**
     * Rows are matched only by getId, so a row whose id was never set or no longer exists updates
     * nothing. The same ContentValues is reused for every row, and all updates commit or roll back
     * together.
     */
    public static void updateParseState(Context context, SleepSessionRow[] sleepSessionRows, SleepSessionRow.State parseState) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(PARSE_STATE, parseState.toString());
            for (SleepSessionRow row : sleepSessionRows) {
                db.update(getInstance().getTableName(), values, "_id=?", new String[]{String.valueOf(row.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same pattern as updateParseState, applied to the AN state column.
     */
    public static void updateAnState(Context context, SleepSessionRow[] sleepSessionRows, SleepSessionRow.State anState) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(AN_STATE, anState.toString());
            for (SleepSessionRow row : sleepSessionRows) {
                db.update(getInstance().getTableName(), values, "_id=?", new String[]{String.valueOf(row.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches rows where both states are SYNCED_TO_SERVER, across all users, because there is no
     * user filter.
     */
    public static SleepSessionRow[] getRowsSyncedToServer(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        String syncedToServerStateString = SleepSessionRow.State.SYNCED_TO_SERVER.toString();
        String whereClause = PARSE_STATE + "=? AND " + AN_STATE + "=?";
        Cursor cursor = db.query(getInstance().getTableName(), null, whereClause, new String[]{syncedToServerStateString, syncedToServerStateString}, null, null, null );
        return getRowsFromCursor(cursor);
    }

    /**
     * Sizes the array from getCount and fills it by absolute position. An empty cursor gives a
     * zero-length array. The cursor is closed here, so callers must not reuse it.
     */
    private static SleepSessionRow[] getRowsFromCursor(Cursor cursor) {
        SleepSessionRow[] sleepSessionRows = new SleepSessionRow[cursor.getCount()];
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            sleepSessionRows[i] = getInstance().createFromRow(cursor);
        }
        cursor.close();
        return sleepSessionRows;
    }

}
