/*
 * Defines the shared base for the app's SQLite table classes: each subclass passes a table name
 * and its column definitions, and this class builds the CREATE TABLE text with an automatic _id
 * primary key in front of them. Subclasses turn a cursor row into a row object and insert a row
 * object, using the protected cursor readers and the JSON and boolean converters here to keep
 * arrays and flags in TEXT and INTEGER columns.
 */
package com.briratec.app.model.database.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briratec.app.model.database.table.row.Row;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * A database table has a set of constant field names and types for those fields. Given
 * a cursor, it can turn a row of data into a row object.
 *
 * @param <T> The type of row
 */
public abstract class DatabaseTable<T extends Row> {
	protected static final String TAG = "BriratecDBTable";
	protected static final String INTEGER = "INTEGER",
								  TEXT = "TEXT",
								  REAL = "REAL";
	protected static final String KEY_ID = "_id",
								  NOT_NULL = "NOT NULL";
	private final String tableName;
	private final String[] fields;
	
	public DatabaseTable(String tableName, String[] fields) {
		this.tableName = tableName;
		this.fields = fields;
	}
	public abstract T createFromRow(Cursor cursor);
	public abstract long insertIntoTable(SQLiteDatabase db, T row);
	public String getTableName() {
		return tableName;
	}
	
	public String getCreateTableStatement() {
		// Yields "CREATE TABLE name(_id INTEGER PRIMARY KEY, col1 TYPE, ...)"; subclasses that
		// need table constraints override this and add them before the closing parenthesis.
		return "CREATE TABLE " + tableName + "(" + KEY_ID + " " + INTEGER + " PRIMARY KEY" + createFields() + ")"; 
	}
	
	/**
	 * Each definition gets a leading ", " so it follows the _id column directly; for {"a TEXT", "b
	 * INTEGER"} the result is ", a TEXT, b INTEGER", and an empty array gives "".
	 */
	protected String createFields() {
		String retValue = "";
		for (String curField : fields) {
			retValue += ", " + curField;
		}
		return retValue;
	}
	
	protected static String makeField(String name, String type) {
		return name + " " + type;
	}
	
	// Utility functions for extracting data from cursors
	protected String getString(Cursor cursor, int index) {
		return cursor.getString(index);
	}
	protected long getLong(Cursor cursor, int index) {
		return cursor.getLong(index);
	}
	protected int getInt(Cursor cursor, int index) {
		return cursor.getInt(index);
	}
	protected double getDouble(Cursor cursor, int index) {
		return cursor.getDouble(index);
	}
	/**
	 * Any non-zero value reads as true, so a stored 2 gives true, just like 1.
	 */
	protected boolean getBoolean(Cursor cursor, int index) {
		int valueCode = cursor.getInt(index);
		return valueCode != 0;
	}
	/**
	 * Expects the column to hold a JSON array text such as "[true,false]"; on a parse error it
	 * logs and returns null instead of throwing.
	 */
	protected boolean[] getBooleanArray(Cursor cursor, int index) {
		String jsonStringRep = cursor.getString(index);
		try {
			final JSONArray jsonArray = new JSONArray(jsonStringRep);
			boolean[] retValue = new boolean[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				retValue[i] = jsonArray.getBoolean(i);
			}
			return retValue;
		} catch (JSONException jsonEx) {
			Log.e(TAG, "problem in getBooleanArray", jsonEx);
		}
		return null;
	}
	protected static String convertBooleanArray(boolean[] data) {
		try {
			final JSONArray jsonArray = new JSONArray();
			// JSONArray.put(int, boolean) declares JSONException, so the loop sits inside the try;
			// on that exception the method logs and returns null.
			for (int i = 0; i < data.length; i++) {
				jsonArray.put(i, data[i]);
			}
			final String dataStringRep = jsonArray.toString();
			return dataStringRep;
		} catch (JSONException jsonEx) {
			Log.e(TAG, "problem in convertBooleanArray", jsonEx);
		}
		return null;
	}

    /**
     * Unlike the boolean reader, a malformed string here is rethrown as a RuntimeException rather
     * than turned into null.
     */
    protected static int[] makeIntArrayFromJSONArrayString(String encodedArray) {
        try {
            final JSONArray jsonArray = new JSONArray(encodedArray);
            final int[] retValue = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                retValue[i] = jsonArray.getInt(i);
            }
            return retValue;
        } catch (JSONException e) {
            throw new RuntimeException("There was a problem getting data from the database", e);
        }
    }
    protected static String makeJSONArrayStringFromIntArray(int[] intArray) {
        final JSONArray jsonArray = new JSONArray();
        for (final int curInt : intArray) {
            jsonArray.put(curInt);
        }
        return jsonArray.toString();

    }

	/**
	 * Produces "1" or "0", the text form to use as a selection argument against INTEGER flag
	 * columns.
	 */
	protected static String sqlValueOf(boolean x) {
		return String.valueOf(x ? 1 : 0);
	}
	protected static String getTrueString() {
		return String.valueOf(1);
	}
	protected static String getFalseString() {
		return String.valueOf(0);
	}
}
