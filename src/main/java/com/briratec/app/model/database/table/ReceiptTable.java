/*
 * Keeps purchase receipts per product and user, with their purchase data, signature and a flag
 * recording whether they were sent to a server. The create statement makes the (product_id,
 * user_id) pair unique with ON CONFLICT REPLACE, so a second insert for the same pair replaces the
 * earlier row. Static helpers insert, insert only when missing, list a user's unsynced receipts
 * and delete a receipt, each getting its database from DatabaseHelper and running writes in a
 * transaction.
 */
package com.briratec.app.model.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briratec.app.model.database.DatabaseHelper;
import com.briratec.app.model.database.table.row.ReceiptRow;

public class ReceiptTable extends DatabaseTable<ReceiptRow> {
	public final static String PRODUCT_ID = "product_id",
							   PURCHASE_DATA = "purchase_data",
							   DATA_SIGNATURE = "data_signature",
							   USER_ID = "user_id",
							   SYNCED_TO_SERVER = "synced_to_server";
	private static final String[] fields = {
			makeField(PRODUCT_ID, TEXT) + " " + NOT_NULL,
			makeField(PURCHASE_DATA, TEXT) + " " + NOT_NULL,
			makeField(DATA_SIGNATURE, TEXT) + " " + NOT_NULL,
			makeField(USER_ID, INTEGER) + " " + NOT_NULL,
			makeField(SYNCED_TO_SERVER, INTEGER) + " DEFAULT 0"
	};
	private static ReceiptTable instance = null;
	public ReceiptTable() {
		super("ReceiptTable", fields);
	}
	@Override
	public String getCreateTableStatement() {
		// The table-level UNIQUE clause means inserting an existing product/user pair deletes the
		// old row and inserts a new one, which receives a new _id.
		return "CREATE TABLE " + this.getTableName() + "(" + KEY_ID + " " + INTEGER + " PRIMARY KEY" +
				this.createFields() + ",UNIQUE (" + PRODUCT_ID + ", " + USER_ID + ") ON CONFLICT REPLACE)"; 
	}
	public static ReceiptTable getInstance() {
		if (instance == null) {
			instance = new ReceiptTable();
		}
		return instance;
	}
	@Override
	public ReceiptRow createFromRow(Cursor cursor) {
		// Index 0 is _id here, unlike the notification table's reader, so every column is read in
		// table order.
		int i = 0;
		final ReceiptRow retValue = new ReceiptRow();
		retValue.setId(this.getLong(cursor, i++));
		retValue.setProductId(this.getString(cursor, i++));
		retValue.setPurchaseData(this.getString(cursor, i++));
		retValue.setDataSignature(this.getString(cursor, i++));
		retValue.setUserId(this.getLong(cursor, i++));
		retValue.setSyncedToServer(this.getBoolean(cursor, i++));
		return retValue;
	}
	@Override
	public long insertIntoTable(SQLiteDatabase db, ReceiptRow row) {
		return db.insert(this.getTableName(), null, getContentValues(row));
	}
	
	private static ContentValues getContentValues(ReceiptRow row) {
		final ContentValues retValues = new ContentValues();
		retValues.put(PRODUCT_ID, row.getProductId());
		retValues.put(PURCHASE_DATA, row.getPurchaseData());
		retValues.put(DATA_SIGNATURE, row.getDataSignature());
		retValues.put(USER_ID, row.getUserId());
		// The boolean is stored as an integer 1 or 0, which is the form getReceiptsNeedingSync
		// matches with sqlValueOf(false).
		retValues.put(SYNCED_TO_SERVER, row.isSyncedToServer());
		return retValues;
	}
	/**
	 * Relies on the REPLACE conflict rule to act as an update; the returned row's id is the insert
	 * result, so it is -1 if the insert failed.
	 */
	public static ReceiptRow insertOrUpdateReceipt(Context context, String productId, String purchaseData, String dataSignature, long userId, boolean syncedToServer) {
		final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		ReceiptRow retValue = null;
		try {
			db.beginTransaction();
			retValue = new ReceiptRow(productId, purchaseData, dataSignature, userId, syncedToServer);
			retValue.setId(ReceiptTable.getInstance().insertIntoTable(db, retValue));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return retValue;
	}
	/**
	 * An existing row is returned as stored, sync flag included, with its data left as is; only a
	 * missing pair leads to an insert, with the sync flag false.
	 */
	public static ReceiptRow insertIfNecessary(Context context, String productId, String purchaseData, String dataSignature, long userId) {
		final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
		ReceiptRow retValue = null;
		final String selection = PRODUCT_ID + "=? AND " + USER_ID + "=?";
		final String[] selectionArgs = new String[] {productId, String.valueOf(userId)};
		final Cursor cursor = db.query(ReceiptTable.getInstance().getTableName(), null, selection, selectionArgs, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(0);
			retValue = ReceiptTable.getInstance().createFromRow(cursor);
		} else {
			retValue = ReceiptTable.insertOrUpdateReceipt(context, productId, purchaseData, dataSignature, userId, false);
		}
		cursor.close();
		return retValue;
	}
	public static ReceiptRow[] getReceiptsNeedingSync(Context context, long userId) {
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Selects one user's receipts whose sync flag equals "0"; the array is empty when nothing
		// matches.
		final String selection = USER_ID + "=? AND " + SYNCED_TO_SERVER + "=?";
		final String[] selectionArgs = new String[] {String.valueOf(userId),
													 sqlValueOf(false)};
		final Cursor cursor = db.query(ReceiptTable.getInstance().getTableName(), null, selection, selectionArgs, null, null, null);
		final ReceiptRow[] retValue = new ReceiptRow[cursor.getCount()];
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			retValue[i] = ReceiptTable.getInstance().createFromRow(cursor);
		}
		cursor.close();
		return retValue;
	}
	public static void removeReceiptIfFound(Context context, String productId, long userId) {
		final SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
		try {
			db.beginTransaction();
			final String where = PRODUCT_ID + "=? AND " + USER_ID + "=?";
			final String[] whereArgs = new String[] {productId, String.valueOf(userId)};
			// Removes at most one row because of the unique pair; nothing happens when no row
			// matches.
			db.delete(ReceiptTable.getInstance().getTableName(), where, whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
