/*
 * Opens the app's single SQLite file through a lazily created shared helper, and builds or
 * migrates its schema from the table singletons. On a fresh file, onCreate runs each table's
 * create statement. When the version rises, onUpgrade recreates single tables step by step for
 * files at version 5 or later; for older files it drops every known table and runs onCreate again.
 * onOpen then switches on foreign key checks for each writable connection.
 */
package com.briratec.app.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briratec.app.model.database.table.AlarmTable;
import com.briratec.app.model.database.table.AlertMessageTable;
import com.briratec.app.model.database.table.GeneralNotificationSettingsTable;
import com.briratec.app.model.database.table.ReceiptTable;
import com.briratec.app.model.database.table.SleepGrainTable;
import com.briratec.app.model.database.table.SleepSessionTable;

/**
 * Owns the single SQLite file "BriratecDatabase". Every table's schema comes from its table
 * singleton, so onCreate, onUpgrade and dropDatabase must each list any table that is added.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Both constructors use this file name, so a testing helper opens the same database file as
     * the shared one.
     */
    private static final String NAME = "BriratecDatabase";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions, so each
     * bump needs a matching step there.
     */
    private static final int VERSION = 10;
    private static DatabaseHelper instance = null;

    /**
     * Creates the helper on the first call and returns that same object afterwards; the Context
     * passed on the first call is the one kept.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Returns a new helper that is not shared, so a caller can drive onCreate or onUpgrade to a
     * chosen version on the same file name.
     */
    public static DatabaseHelper getTestingInstance(Context context, int version) {
        return new DatabaseHelper(context, version);
    }

    private DatabaseHelper(Context context, int version) {
        super(context, NAME, null, version);
    }

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Runs only when the file has no schema yet, so every table starts empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AlarmTable alarmTable = AlarmTable.getInstance();
        db.execSQL(alarmTable.getCreateTableStatement());

        SleepSessionTable sleepSessionTable = SleepSessionTable.getInstance();
        db.execSQL(sleepSessionTable.getCreateTableStatement());

        SleepGrainTable sleepGrainTable = SleepGrainTable.getInstance();
        db.execSQL(sleepGrainTable.getCreateTableStatement());

        ReceiptTable receiptTable = ReceiptTable.getInstance();
        db.execSQL(receiptTable.getCreateTableStatement());

        AlertMessageTable alertMessageTable = AlertMessageTable.getInstance();
        db.execSQL(alertMessageTable.getCreateTableStatement());

        GeneralNotificationSettingsTable generalNotificationSettingsTable = GeneralNotificationSettingsTable.getInstance();
        db.execSQL(generalNotificationSettingsTable.getCreateTableStatement());

    }

    /**
     * Each step runs when the old version is at or below its start and the new version reaches its
     * target, so jumping several versions applies every step in between. For example, old 7 to new
     * 10 recreates AlertMessage, recreates GeneralNotificationSettings and drops LogFilename, and
     * skips the Alarm and Receipt steps. A recreated table loses its rows, and an equal or lower
     * new version does nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            if (oldVersion >= 5) {
                if (oldVersion <= 5 && newVersion >= 6) {
                    db.execSQL("DROP TABLE IF EXISTS " + AlarmTable.getInstance().getTableName());
                    db.execSQL(AlarmTable.getInstance().getCreateTableStatement());
                }

                if (oldVersion <= 6 && newVersion >= 7) {
                    db.execSQL("DROP TABLE IF EXISTS " + ReceiptTable.getInstance().getTableName());
                    db.execSQL(ReceiptTable.getInstance().getCreateTableStatement());

                    db.execSQL("DROP TABLE IF EXISTS " + AlertMessageTable.getInstance().getTableName());
                    db.execSQL(AlertMessageTable.getInstance().getCreateTableStatement());
                }

                if (oldVersion <= 7 && newVersion >= 8) {
                    db.execSQL("DROP TABLE IF EXISTS " + AlertMessageTable.getInstance().getTableName());
                    db.execSQL(AlertMessageTable.getInstance().getCreateTableStatement());
                }

                if (oldVersion <= 8 && newVersion >= 9) {
                    db.execSQL("DROP TABLE IF EXISTS " + GeneralNotificationSettingsTable.getInstance().getTableName());
                    db.execSQL(GeneralNotificationSettingsTable.getInstance().getCreateTableStatement());
                }

                if (oldVersion <= 9 && newVersion >= 10) {
                    // Only removes LogFilename; onCreate creates no table by that name.
                    db.execSQL("DROP TABLE IF EXISTS LogFilename");
                }

            } else {
                // versions before 5 are not migrated, recreate database
                dropDatabase(db);
                onCreate(db);
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite keeps foreign key enforcement off by default and sets it per connection, so it is
        // switched on each time a connection opens; read-only connections are skipped.
        super.onOpen(db);

        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Drops each table that onCreate creates, using IF EXISTS so a table missing from an old file
     * raises no error.
     */
    private void dropDatabase(SQLiteDatabase db) {
        AlarmTable alarmTable = AlarmTable.getInstance();
        db.execSQL("DROP TABLE IF EXISTS " + alarmTable.getTableName());

        SleepSessionTable sleepSessionTable = SleepSessionTable.getInstance();
        db.execSQL("DROP TABLE IF EXISTS " + sleepSessionTable.getTableName());

        SleepGrainTable sleepGrainTable = SleepGrainTable.getInstance();
        db.execSQL("DROP TABLE IF EXISTS " + sleepGrainTable.getTableName());

        ReceiptTable receiptTable = ReceiptTable.getInstance();
        db.execSQL("DROP TABLE IF EXISTS " + receiptTable.getTableName());

        AlertMessageTable alertMessageTable = AlertMessageTable.getInstance();
        db.execSQL("DROP TABLE IF EXISTS " + alertMessageTable.getTableName());

        GeneralNotificationSettingsTable generalNotificationSettingsTable = GeneralNotificationSettingsTable.getInstance();
        db.execSQL("DROP TABLE IF EXISTS " + generalNotificationSettingsTable.getTableName());
    }
}
