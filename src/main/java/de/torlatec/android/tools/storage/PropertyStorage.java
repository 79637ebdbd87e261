package de.torlatec.android.tools.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

/*
 * MUST consider ending all properties in the database with an unique
 * packagename prefix. 
 */

/**
 * A simple but very useful and powerful key-value store class.
 * Storage keys are strings; values can be simple strings or objects ({@link Serializable}) and the
 * variable values are always stored as strings (internally).<br>
 * <br>
 * For each property it is possible to set a listener with the
 * {@link #setPropertyListener(String, PropertyListener)} method which is
 * called on changes if the value changes on a call of {@code storeString(name, value)}.
 * A listener is called with {@link #callPropertyListener(Context, String)} even
 * if the value has not changed.<br>
 * <br>
 * <b>Note:</b> Don't forget to close() an opened {@code PropertyStorage} instance.
 * An unclosed instance will cause warnings in the Logcat.<br>
 * <br>
 * {@link PropertyStorage} uses the {@link StorageTools} to store the object in the DB. 
 *
 */
public class PropertyStorage extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "propertystore.db";
	public static final int DATABASE_VERSION = 1;

	private static final String tag = "torlatec.PropertyStorage";

	/**
	 * Constructions minus close() calls, across all instances; it only feeds the warning in the
	 * constructor.
	 */
	public static int openConnectionCounter = 0;
	/**
	 * Static, so listeners are shared by all instances: one per property name, and a later set
	 * replaces the earlier one.
	 */
	private static HashMap<String, PropertyListener> propertyListener = new HashMap<String, PropertyListener>();

	private Context context;

	public PropertyStorage(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;		
		openConnectionCounter++;
		// Once more than five instances are unclosed, every further construction logs a warning.
		if (openConnectionCounter > 5)
			Log.w(tag, "PropertyStorage has " + openConnectionCounter + " open connections ... somewhere is missing an close().");
	}

	/**
	 * Store a string value in the DB
	 * @param name
	 * @param value
	 * @throws SQLException
	 */
	public void storeString(String name, String value) {
		// The name column has no unique constraint, so this lookup, which chooses between insert
		// and update, is what keeps one row per name. A stored null reads as null too, so that
		// branch updates first and inserts only where no row was updated.
		String oldValue = readString(name, null);
		if (oldValue == null) {
			try {
	            SQLiteDatabase db = getReadableDatabase();
	            ContentValues cv = new ContentValues();
	            cv.put("name", name);
	            cv.put("value", value);
	            String[] args = {name};
	            if (db.update("prop", cv , "name=?", args) == 0)
	            	db.insert("prop", null, cv);
			} catch (SQLException e) {
				Log.e(tag, "Error inserting data into DB: " + e.toString());
				// Rethrown after logging, so the caller sees the failure and no listener is
				// called.
				throw e;
			}
		}
		else {
			try {
	            SQLiteDatabase db = getReadableDatabase();
	            ContentValues cv = new ContentValues();
	            cv.put("name", name);
	            cv.put("value", value);
	            String[] args = {name};
	            db.update("prop", cv , "name=?", args);
			} catch (SQLException e) {
				Log.e(tag, "Error updating data into DB: " + e.toString());
				throw e;
			}
		}
		if (value == null || !value.equals(oldValue)) {
			// only call listeners if the new value is null or different from the old value
			PropertyListener listener = propertyListener.get(name);
			// The listener runs on the caller's thread after the write has finished.
			if (listener != null) {
				listener.stringValueChanged(name, value);
			}			
		}

	}
		
	/**
	 * Set a listener for the property named with {@code propertyName}
	 * @param propertyName
	 * @param listener
	 */
	public static void setPropertyListener(String propertyName, PropertyListener listener) {
		// Passing null clears the listener, because a null entry reads back as no listener.
		propertyListener.put(propertyName, listener);
	}

	/**
	 * Calls the property listener for the given property name {@code propertyName} with the current value
	 * @param context
	 * @param propertyName
	 */
	public static void callPropertyListener(Context context, String propertyName) {
		// Opens and closes its own instance, so no storage object is needed; nothing is called
		// while the property is unset.
		PropertyStorage storage = new PropertyStorage(context);
		String value = storage.readString(propertyName, null);
		storage.close();
		if (value != null) {
			PropertyListener listener = propertyListener.get(propertyName);
			if (listener != null) {
				listener.stringValueChanged(propertyName, value);
			}
		}		
	}	

	/**
	 * Store an object in the DB. Stores the object as string.
	 * @param name
	 * @param obj
	 */
	public void storeObject(String name, Serializable obj) {
		String objStr = StorageTools.getObjectAsString(obj);
		// If conversion fails, the failure is only logged and any previously stored value stays
		// unchanged.
		if (objStr != null) {
			storeString(name, objStr);
		}
		else
			Log.e(tag, "Not able to store object '" + name + "' ... ignoring");
	}

	/**
	 * Read a string value from the DB
	 * @param name
	 * @param defaultValue
	 * @return The value or {@code defaultValue} if not present.
	 */
	public String readString(String name, String defaultValue) {
		String result = defaultValue;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// If duplicate names exist, LIMIT 1 returns whichever matching row SQLite finds first.
			Cursor c = db.rawQuery("SELECT value FROM prop WHERE name=? LIMIT 1", new String[] {name});
			if (c.getCount() > 0) {
				c.moveToFirst();
				result = c.getString(0);
			}
			c.close();
		}
		catch (SQLException e) {
			Log.e(tag, "Error reading data from DB: " + e.toString());
			throw e;
		}
		return result;
	}

	/**
	 * Reads the object value (a string) from the DB and converts it to an object. 
	 * @param name
	 * @return The object
	 */
	public Object readObject(String name) {
		Object result = null;
		String objStr = readString(name, null);
		if (objStr != null) {
			// Returns null when the property is unset; the caller must cast the result to the
			// stored type.
			result = StorageTools.getObjectFromString(objStr);
		}
		return result;
	}


	// ----------------------------------------------------------------------------------------


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			// No unique index on name; storeString is what keeps names unique.
			db.execSQL("CREATE TABLE prop (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT);");

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(tag, "Error creating tables and debug data: " + e.toString());
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(tag, "TODO: Implement Upgrade Database from verison " + oldVersion + " to " + newVersion);
	}
	
	@Override
	public void close() {
		super.close();
		// Pairs with the increment in the constructor; closing one instance twice drives the
		// counter below the real count.
		openConnectionCounter--;
	}

}
