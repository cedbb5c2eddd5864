/*
 * Maps rows of the group_settings table, each holding a key plus pck and stid values, to objects.
 * Rows can be loaded by _id through the two-argument constructor, by key through getByKey, or by
 * the pck and stid pair through getByUser. In each case readFields copies the four columns in the
 * fixed order of the fields arrays. saveToDatabase inserts or updates through putValues, all
 * against the FlashcardsHelper database.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorvavo.flashcards.database.FlashcardsHelper;

public class GroupSettings {
	static final public String LOG_TAG = GroupSettings.class.getName();

	private long id = 0;
	private long key = 0;
	private long pck = 0;
	private long stid = 0;
	
	
	private FlashcardsHelper flashcardsHelper = null;

	public GroupSettings(FlashcardsHelper flashcardsHelperIn) {
		this.flashcardsHelper = flashcardsHelperIn;
	}

	/**
	 * Sets id before querying, so when no row matches the object keeps the requested id with zero
	 * key, pck and stid, and a later saveToDatabase inserts a row under that id.
	 */
	public GroupSettings(FlashcardsHelper flashcardsHelperIn, long id) {
	this.id = id;
	String selection = "_id=" + this.id;
	this.flashcardsHelper = flashcardsHelperIn;
	SQLiteDatabase db = flashcardsHelper.getDatabase();
	Cursor c = null;
	try {
		String[] fields = { "_id", "key", "pck", "stid" };
		c = db.query("group_settings", fields, selection, null, null, null, null);
		if (c.moveToFirst()) {
			readFields(c);
		} 
	} catch (Exception ex) {
		ex.printStackTrace();
		if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
	}
	if (c != null) c.close();
}
	/**
	 * Builds the object with the one-argument constructor and fills it from this cursor, so only
	 * one query runs. Returns null when no row has the key or the query throws.
	 */
	public static GroupSettings getByKey(FlashcardsHelper flashcardsHelper, long key) {
		Cursor c = null;
		String selection = "key=" + key;
		SQLiteDatabase db = flashcardsHelper.getDatabase();
		GroupSettings rval = null;
		try {
			String[] fields = { "_id", "key", "pck", "stid" };
			c = db.query("group_settings", fields, selection, null, null, null, null);
			if (c.moveToFirst()) {			
				rval = new GroupSettings(flashcardsHelper);
				rval.readFields(c);
			} else {
				rval = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
		}
		if (c != null) c.close();
		return rval;
	}

	/**
	 * Matches on both values; for example, pck 4 and stid 9 give the selection pck=4 and stid=9.
	 * Only the first matching row is used, and null comes back when none matches.
	 */
	public static GroupSettings getByUser(FlashcardsHelper flashcardsHelper, long pck, long stid) {
		Cursor c = null;
		String selection = "pck=" + pck + " and stid=" + stid;
		SQLiteDatabase db = flashcardsHelper.getDatabase();
		GroupSettings rval = null;
		try {
			String[] fields = { "_id", "key", "pck", "stid" };
			c = db.query("group_settings", fields, selection, null, null, null, null);
			if (c.moveToFirst()) {			
				rval = new GroupSettings(flashcardsHelper, c.getLong(0));
				rval.readFields(c);
			} else {
				rval = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
		}
		if (c != null) c.close();
		return rval;
	}

	private void readFields(Cursor c) {
		id = c.getLong(0);
		key = c.getLong(1);
		pck = c.getLong(2);
		stid = c.getLong(3);
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setKey(long key) {
		this.key = key;
	}
	public long getKey() {
		return key;
	}

	public long getPck() {
		return pck;
	}

	public void setPck(long pck) {
		this.pck = pck;
	}

	public long getStid() {
		return stid;
	}

	public void setStid(long stid) {
		this.stid = stid;
	}

	public boolean saveToDatabase() {
		String[] fields = { "_id" };
			SQLiteDatabase db = flashcardsHelper.getDatabase();
			Cursor c = null;

			try {
				c = db.query("group_settings", fields, "_id=" + this.id, null, null, null, null);
				// A non-positive id always inserts. A positive id updates only when a row with
				// that _id already exists, and the method reports true either way.
				if (id <= 0 || c.moveToNext() == false) {
					insert(db);
				} else {
					update(db);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
			}
			if (c != null) c.close();
			return true;
	}

	private void update(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		this.putValues(values);
		db.update("group_settings", values, "_id=" + this.id, null);
	}

	private void insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		this.putValues(values);
		db.insert("group_settings", null, values);
	}

	private void putValues(ContentValues values) {
		values.put("_id", this.id);
		values.put("key", this.key);
		values.put("pck", this.pck);
		values.put("stid", this.stid);
		
	}


}
