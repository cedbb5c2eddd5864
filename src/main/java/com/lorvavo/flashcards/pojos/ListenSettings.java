/*
 * Holds playback settings stored in the listen_settings table: a side, a sequence value and two
 * pause lengths. The constructor loads the row with the given _id or, if none exists, saves the
 * defaults under that id, so every instance built this way has a row. saveToDatabase chooses
 * insert or update by checking for the _id.
 */
package com.lorvavo.flashcards.pojos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorvavo.flashcards.database.FlashcardsHelper;

public class ListenSettings {
	private static String LOG_TAG = ListenSettings.class.getName();
	final String[] FIELDS = { "_id", "side", "sequence", "side_pause", "card_pause" };
	long id = 0;
	int side = 0;
	int sequence = 0;
	/**
	 * Defaults used for a newly created row: 1.0 and 2.0 for the two pauses, and 0 for side and
	 * sequence.
	 */
	double side_pause = 1.0;
	double card_pause = 2.0;
	FlashcardsHelper flashcardsHelper;
	
	/**
	 * The row is looked up by the deck id; when no row exists, one is saved under that id.
	 */
	public ListenSettings(FlashcardsHelper flashcardsHelperIn, long id) {
		String selection = "_id=" + id;
		this.id = id;
		this.flashcardsHelper = flashcardsHelperIn;
		SQLiteDatabase db = flashcardsHelper.getDatabase();
		Cursor c = null;
		try {
			c = db.query("listen_settings", FIELDS, selection, null, null, null, null);
			if (c.moveToFirst()) {
				this.id = c.getLong(0);
				this.side = c.getInt(1);
				this.sequence = c.getInt(2);
				this.side_pause = c.getDouble(3);
				this.card_pause = c.getDouble(4);
			} else {
				this.saveToDatabase();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (ex.getMessage() != null) Log.e(LOG_TAG, ex.getMessage());
		}
		if (c != null) c.close();
	}

	public boolean saveToDatabase() {
	String[] fields = { "_id" };
	SQLiteDatabase db = flashcardsHelper.getDatabase();
	Cursor c = null;

	try {
		c = db.query("listen_settings", fields, "_id=" + this.id, null, null, null, null);
		// For example, an id of 0 always inserts and lets the database assign the _id, while id 12
		// updates row 12 when it exists and inserts it otherwise.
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

	/**
	 * Leaves _id out of the values, so the row's key never changes here.
	 */
	private void update(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("side", this.side);
		values.put("sequence", this.sequence);
		values.put("side_pause", this.side_pause);
		values.put("card_pause", this.card_pause);
		db.update("listen_settings", values, "_id=" + this.id, null);
	}

	private void insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		// Only a positive id is written, so the database assigns the id for unsaved settings.
		if (this.id > 0) {
			values.put("_id", this.id);
		}
		values.put("side", this.side);
		values.put("sequence", this.sequence);
		values.put("side_pause", this.side_pause);
		values.put("card_pause", this.card_pause);
		// Keeps the row id returned by insert, so the object now points at the stored row;
		// SQLiteDatabase.insert returns -1 if the insert fails.
		id = db.insert("listen_settings", null, values);
	}

	public FlashcardsHelper getFlashcardsHelper() {
		return flashcardsHelper;
	}

	public void setFlashcardsHelper(FlashcardsHelper flashcardsHelper) {
		this.flashcardsHelper = flashcardsHelper;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public double getSide_pause() {
		return side_pause;
	}

	public void setSide_pause(double side_pause) {
		this.side_pause = side_pause;
	}

	public double getCard_pause() {
		return card_pause;
	}

	public void setCard_pause(double card_pause) {
		this.card_pause = card_pause;
	}
}
