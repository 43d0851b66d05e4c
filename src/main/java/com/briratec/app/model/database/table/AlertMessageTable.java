/*
 * Stores alert messages keyed by a unique message_id, and lets callers add, list, remove and prune
 * them by expiry. Inserts use insertOrThrow, so a duplicate message_id raises a constraint error,
 * which addNewAlertMessage logs and rolls back instead of passing on.
 * getUnexpiredMessagesAndRemoveExpired reads every row, splits the rows with
 * AlertMessageUtil.isExpired and deletes the expired ones in one batch.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.briratec.app.android.alertmessages.AlertMessage;
import com.briratec.app.android.alertmessages.AlertMessageUtil;
import com.briratec.app.model.database.DatabaseHelper;

import java.util.ArrayList;

public class AlertMessageTable extends DatabaseTable<AlertMessage> {

    private static AlertMessageTable instance;
    public static AlertMessageTable getInstance() {
        if (instance == null) {
            instance = new AlertMessageTable();
        }
        return instance;
    }
    public AlertMessageTable() {
        super("AlertMessage", fields);
    }

    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_TITLE = "title";
    public static final String MESSAGE_TEXT = "text";
    public static final String URL = "url";
    public static final String URL_TEXT = "url_text";
    public static final String GRAPHIC_URL = "graphic_url";
    public static final String EXPIRATION = "expiration";

    /**
     * The UNIQUE constraint makes a second insert of the same message_id fail, and message_type
     * becomes 2 when no value is supplied.
     */
    private static final String[] fields = {
            makeField(MESSAGE_ID, "TEXT") + " UNIQUE",
            makeField(MESSAGE_TYPE, "INTEGER") + " DEFAULT 2",
            makeField(MESSAGE_TITLE, "TEXT"),
            makeField(MESSAGE_TEXT, "TEXT"),
            makeField(URL, "TEXT"),
            makeField(URL_TEXT, "TEXT"),
            makeField(GRAPHIC_URL, "TEXT"),
            makeField(EXPIRATION, "INTEGER")
    };

    /**
     * Starts at column 1 because column 0 holds the row id, which AlertMessage does not keep; the
     * rest follow the order of the fields array.
     */
    @Override
    public AlertMessage createFromRow(Cursor cursor) {

        AlertMessage alertMessage = new AlertMessage();

        int i = 1; // skip index
        alertMessage.setMessageId(getString(cursor, i++));
        alertMessage.setType(getInt(cursor, i++));
        alertMessage.setTitle(getString(cursor, i++));
        alertMessage.setText(getString(cursor, i++));
        alertMessage.setUrl(getString(cursor, i++));
        alertMessage.setUrlText(getString(cursor, i++));
        alertMessage.setGraphicUrl(getString(cursor, i++));
        alertMessage.setExpiration(getLong(cursor, i++));

        return alertMessage;
    }

    @Override
    public long insertIntoTable(SQLiteDatabase db, AlertMessage object) {
        return db.insertOrThrow(getTableName(), null, getContentValues(object));
    }

    private static ContentValues getContentValues(AlertMessage alertMessage) {
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_ID, alertMessage.getMessageId());
        cv.put(MESSAGE_TYPE, alertMessage.getType());
        cv.put(MESSAGE_TITLE, alertMessage.getTitle());
        cv.put(MESSAGE_TEXT, alertMessage.getText());
        cv.put(URL, alertMessage.getUrl());
        cv.put(URL_TEXT, alertMessage.getUrlText());
        cv.put(GRAPHIC_URL, alertMessage.getGraphicUrl());
        cv.put(EXPIRATION, alertMessage.getExpiration());

        return cv;
    }

    /**
     * Returns all rows, expired ones included, in no set order; an empty table gives an empty
     * list.
     */
    public static ArrayList<AlertMessage> getAllAlertMessages(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(AlertMessageTable.getInstance().getTableName(), null, null, null, null, null, null);
        ArrayList<AlertMessage> messages = new ArrayList<>();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            AlertMessage a = AlertMessageTable.getInstance().createFromRow(cursor);
            messages.add(a);
        }

        cursor.close();
        return messages;
    }

    /**
     * A duplicate id is caught and logged, and because the transaction is never marked successful,
     * nothing is written and the caller gets no signal.
     */
    public static void addNewAlertMessage(Context context, AlertMessage alertMessage) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            AlertMessageTable.getInstance().insertIntoTable(db, alertMessage);
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            Log.e(AlertMessageTable.getInstance().getTableName(), String.format("Message ID %s already exists in AlertTable", alertMessage.getMessageId()));
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the row with this message_id, if there is one; an unknown id changes nothing.
     */
    public static void removeAlertMessage(Context context, String messageId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete(AlertMessageTable.getInstance().getTableName(),
                    MESSAGE_ID + "=?", new String[]{ messageId });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * An empty array returns without opening the database.
     */
    public static void removeAlertMessages(Context context, String[] messageIds) {
        if (messageIds.length > 0) {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

            // Builds one placeholder per id, so three ids give "message_id in (?, ?, ?)" bound to
            // the array in order, and the id values never become part of the SQL text.
            String[] s = new String[messageIds.length];
            for (int i = 0; i < messageIds.length; i++) {
                s[i] = "?";
            }
            String inStatement = String.format(" in (%s)", TextUtils.join(", ", s));

            try {
                db.beginTransaction();
                db.delete(AlertMessageTable.getInstance().getTableName(),
                        MESSAGE_ID + inStatement,
                        messageIds);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * When nothing has expired, the id array is empty and removeAlertMessages does nothing. The
     * returned list keeps the order the rows were read in.
     */
    public static ArrayList<AlertMessage> getUnexpiredMessagesAndRemoveExpired(Context context) {
        ArrayList<AlertMessage> alertMessages = getAllAlertMessages(context);
        ArrayList<String> idsToDelete = new ArrayList<>();
        ArrayList<AlertMessage> unexpired = new ArrayList<>();
        for (int i = 0; i < alertMessages.size(); i++) {
            if (AlertMessageUtil.isExpired(alertMessages.get(i))) {
                idsToDelete.add(alertMessages.get(i).getMessageId());
            } else {
                unexpired.add(alertMessages.get(i));
            }
        }
        removeAlertMessages(context, idsToDelete.toArray(new String[idsToDelete.size()]));
        return unexpired;
    }
}
