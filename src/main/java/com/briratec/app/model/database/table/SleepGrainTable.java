/*
 * Stores the per-session grains of sleep data: each row links to a sleep session by id, has its
 * position in that session, a sleep type limited to 0 to 2 and a minute count. insertSleepGrain
 * turns one BriratecSleepInfo into a row on a database handle the caller provides, and
 * getSleepGrainsForSession reads a session's grains back in index order.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.row.SleepGrainRow;
import com.briratec.sdk.BriratecSleepInfo;

public class SleepGrainTable extends DatabaseTable<SleepGrainRow>{
    public static final String SESSION_ID = "session_id",
                               GRAIN_INDEX = "grain_index",
                               SLEEP_TYPE = "sleep_type",
                               MINUTES = "minutes";
    private static final String[] fields = {
        makeField(SESSION_ID, INTEGER) + " " + NOT_NULL,
        makeField(GRAIN_INDEX, INTEGER) + " " + NOT_NULL,
        makeField(SLEEP_TYPE, INTEGER) + " CHECK(sleep_type >= 0 AND sleep_type <= 2)",
        makeField(MINUTES, INTEGER) + " " + NOT_NULL
    };
    private static SleepGrainTable instance = null;
    /**
     * Private constructor, so getInstance is the only way to obtain the table object.
     */
    private SleepGrainTable() {
        super("SleepGrain", fields);
    }
    public static SleepGrainTable getInstance() {
        if (instance == null) {
            instance = new SleepGrainTable();
        }
        return instance;
    }

    @Override
    public String getCreateTableStatement() {
        // Adds a foreign key to the session table's _id with ON DELETE CASCADE, so deleting a
        // session also removes its grains whenever SQLite foreign-key enforcement is switched on
        // for the connection.
        return "CREATE TABLE " + this.getTableName() + "(" + KEY_ID + " " + INTEGER + " PRIMARY KEY" +
                this.createFields() +
                ", FOREIGN KEY (" + SESSION_ID + ") REFERENCES " +
                SleepSessionTable.getInstance().getTableName() + "(" + KEY_ID + ") ON DELETE CASCADE)";
    }

    @Override
    public SleepGrainRow createFromRow(Cursor cursor) {
        // Reads by position, matching the table order _id, session_id, grain_index, sleep_type,
        // minutes produced by a null projection.
        int i = 0;
        final SleepGrainRow retValue = new SleepGrainRow();
        retValue.setId(this.getLong(cursor, i++));
        retValue.setSessionId(this.getLong(cursor, i++));
        retValue.setGrainIndex(this.getInt(cursor, i++));
        retValue.setSleepType(this.getInt(cursor, i++));
        retValue.setMinutes(this.getInt(cursor, i++));
        return retValue;
    }

    @Override
    public long insertIntoTable(SQLiteDatabase db, SleepGrainRow row) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(SESSION_ID, row.getSessionId());
        contentValues.put(GRAIN_INDEX, row.getGrainIndex());
        contentValues.put(SLEEP_TYPE, row.getSleepType());
        contentValues.put(MINUTES, row.getMinutes());
        // Returns -1 instead of throwing when the insert fails, for example when sleep_type breaks
        // the CHECK range.
        return db.insert(this.getTableName(), null, contentValues);
    }

    /**
     * Begins no transaction of its own, so grains take part in whatever transaction the caller has
     * open on db.
     */
    public static void insertSleepGrain(SQLiteDatabase db, BriratecSleepInfo sleepInfo, long sessionId, int grainIndex) {
        final SleepGrainRow row = new SleepGrainRow();
        row.setSessionId(sessionId);
        row.setGrainIndex(grainIndex);
        // Stores the enum's ordinal, so the CHECK allows only the first three constants and
        // reordering the enum would change what stored values mean.
        row.setSleepType(sleepInfo.getType().ordinal());
        row.setMinutes(sleepInfo.getNumMin());
        SleepGrainTable.getInstance().insertIntoTable(db, row);
    }
    public static SleepGrainRow[] getSleepGrainsForSession(Context context, long sessionId) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        final String selection = SESSION_ID + "=?";
        // Ordering by grain_index ascending returns grains in sequence, for example indexes 0, 1,
        // 2 even if they were inserted as 2, 0, 1; an unknown session gives an empty array.
        final Cursor cursor = db.query(SleepGrainTable.getInstance().getTableName(), null, selection,
                new String[] { String.valueOf(sessionId) }, null, null, GRAIN_INDEX + " ASC");
        final SleepGrainRow[] grains = new SleepGrainRow[cursor.getCount()];
        for (int i = 0; i < grains.length; i++) {
            cursor.moveToPosition(i);
            grains[i] = SleepGrainTable.getInstance().createFromRow(cursor);
        }
        cursor.close();
        return grains;
    }
}
